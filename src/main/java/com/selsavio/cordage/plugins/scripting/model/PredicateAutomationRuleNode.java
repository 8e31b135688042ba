/*
 * Holds a filter step's predicate text, adds it under "predicate" to the id and type JSON that the
 * base class builds, and places the node in the editor according to its type.
 */
package com.selsavio.cordage.plugins.scripting.model;

import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter step of a rule: only the orders (or items) matching the predicate format string go on
 * to the following steps.
 */
public class PredicateAutomationRuleNode extends BaseAutomationRuleNode {

	public static final String FILTER_ORDERS = "filter-orders";
	public static final String FILTER_ITEMS = "filter-items";

	/**
	 * A new step starts with a predicate that every order matches, so it passes everything until a
	 * predicate is set.
	 */
	@NotNull
	private String predicate = "TRUEPREDICATE";

	public PredicateAutomationRuleNode(@NotNull String type) {
		super(type);
	}

	public PredicateAutomationRuleNode(@NotNull String id, @NotNull String type) {
		super(id, type);
	}

	@NotNull
	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(@NotNull String predicate) {
		this.predicate = predicate;
	}

	@Override
	@NotNull
	public JSONObject getJSONObject() throws JSONException {
		JSONObject node = super.getJSONObject();
		node.put("predicate", predicate);
		return node;
	}

	@Override
	public void addToUI(AutomationRuleStepsUI ruleStepsComposite) {
		// Item filters appear under the Change Items step; any other type, including unknown ones,
		// goes to Filter Orders.
		ruleStepsComposite.addAction(FILTER_ITEMS.equals(getType()) ? AutomationAction.CHANGE_ITEMS : AutomationAction.FILTER_ORDERS, this);
	}
}
