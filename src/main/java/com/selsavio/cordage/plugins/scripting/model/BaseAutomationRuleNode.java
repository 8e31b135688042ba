package com.selsavio.cordage.plugins.scripting.model;

import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the nodes of an automation rule: each has a unique id and a type, and is stored as a
 * JSON object holding both.
 */
public abstract class BaseAutomationRuleNode implements AutomationRuleNode {

	@NotNull
	private final String id;
	@NotNull
	private final String type;

	/**
	 * A new node with a new id.
	 */
	protected BaseAutomationRuleNode(@NotNull String type) {
		// A random UUID string, so new nodes get distinct ids without looking at the rule's other
		// nodes.
		this(UUID.randomUUID().toString(), type);
	}

	/**
	 * A node read back from a stored rule.
	 */
	protected BaseAutomationRuleNode(@NotNull String id, @NotNull String type) {
		this.id = id;
		this.type = type;
	}

	@Override
	@NotNull
	public String getId() {
		return id;
	}

	@Override
	@NotNull
	public String getType() {
		return type;
	}

	@Override
	@NotNull
	public JSONObject getJSONObject() throws JSONException {
		// Each subclass shown starts from this object and adds its own keys, so every stored node
		// carries "id" and "type".
		JSONObject node = new JSONObject();
		node.put("id", id);
		node.put("type", type);
		return node;
	}

	/**
	 * Shows the node in the rule editor.
	 */
	public abstract void addToUI(AutomationRuleStepsUI ruleStepsComposite);
}
