package com.selsavio.cordage.plugins.automation;

import com.selsavio.cordage.automation.Rule;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.TriggerAutomationRuleNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An automation rule made in the rule editor: a name, and steps (nodes) run in order on the
 * orders it is applied to. The first node is its trigger.
 */
public class AutomationRule implements Rule {

	@NotNull
	private String name;
	@NotNull
	private final List<BaseAutomationRuleNode> nodes = new ArrayList<BaseAutomationRuleNode>();
	/**
	 * 0 until the rule first runs.
	 */
	private long lastUsed;

	public AutomationRule(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void setName(@NotNull String name) {
		this.name = name;
	}

	/**
	 * The item shown in the orders menu.
	 */
	@NotNull
	public String getOrderMenuName() {
		// For example, a rule named "Restock" shows as "Apply Rule: Restock".
		return "Apply Rule: " + name;
	}

	/**
	 * When the rule runs by itself; NONE when it runs only at the user's request.
	 */
	@NotNull
	public AutomationTrigger getTrigger() {
		// The first trigger node found is used, wherever it stands in the list. A rule without one
		// runs only on request.
		for (BaseAutomationRuleNode node : nodes) {
			if (node instanceof TriggerAutomationRuleNode) {
				return ((TriggerAutomationRuleNode) node).getTrigger();
			}
		}
		return AutomationTrigger.NONE;
	}

	/**
	 * The steps, in the order they run.
	 */
	@NotNull
	public List<BaseAutomationRuleNode> getNodes() {
		// This is the live list. Changes to it change the rule.
		return nodes;
	}

	public void setNodes(@NotNull List<? extends BaseAutomationRuleNode> nodes) {
		// The list is cleared before the copy, so passing the list from getNodes empties the rule.
		this.nodes.clear();
		this.nodes.addAll(nodes);
	}

	/**
	 * When the rule last ran, in milliseconds; 0 when it never ran.
	 */
	public long getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	/**
	 * The rule as stored.
	 */
	@NotNull
	public JSONObject getJSONObject() throws JSONException {
		JSONObject rule = new JSONObject();
		// "name", "lastUsed" and "nodes" are the stored keys. Renaming any of them changes the
		// stored form.
		rule.put("name", name);
		rule.put("lastUsed", lastUsed);
		JSONArray array = new JSONArray();
		for (BaseAutomationRuleNode node : nodes) {
			// Nodes are stored in run order.
			array.put(node.getJSONObject());
		}
		rule.put("nodes", array);
		return rule;
	}

	@Override
	public String toString() {
		return name;
	}
}
