package com.selsavio.cordage.plugins.scripting.model;

import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first node of a rule: when the rule runs by itself.
 */
public class TriggerAutomationRuleNode extends BaseAutomationRuleNode {

	public static final String TYPE = "trigger";

	@NotNull
	private AutomationTrigger trigger = AutomationTrigger.NONE;

	public TriggerAutomationRuleNode() {
		super(TYPE);
	}

	public TriggerAutomationRuleNode(@NotNull String id) {
		super(id, TYPE);
	}

	@NotNull
	public AutomationTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(@NotNull AutomationTrigger trigger) {
		this.trigger = trigger;
	}

	@Override
	@NotNull
	public JSONObject getJSONObject() throws JSONException {
		JSONObject node = super.getJSONObject();
		// Stored by the enum constant's name, so renaming a constant changes the text that saved
		// rules hold.
		node.put("trigger", trigger.name());
		return node;
	}

	/**
	 * The editor shows the trigger of the rule in its fixed trigger step, so nothing is added.
	 */
	@Override
	public void addToUI(AutomationRuleStepsUI ruleStepsComposite) {
	}
}
