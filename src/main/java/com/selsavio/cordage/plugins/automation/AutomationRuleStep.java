package com.selsavio.cordage.plugins.automation;

import com.selsavio.cordage.plugins.scripting.model.AutomationRuleNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A step of an automation rule that does its work through code outside the rule engine (for
 * example sending e-mail): it is loaded from its stored node and run on the rule's objects.
 */
public interface AutomationRuleStep {

	/**
	 * Reads the step's settings from its stored node.
	 */
	void load(@NotNull JSONObject actionNode) throws Exception;

	/**
	 * Does the step's work and returns the objects that go on.
	 */
	List<ActionOutput> performOnObjects(@NotNull List<ActionObject> objects);

	/**
	 * The node the step was loaded from.
	 */
	@NotNull
	AutomationRuleNode getAutomationRuleNode();
}
