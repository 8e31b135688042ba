package com.selsavio.cordage.plugins.scripting.model;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A step of an automation rule as stored: its id, its type and its settings.
 */
public interface AutomationRuleNode {

	@NotNull
	String getId();

	@NotNull
	String getType();

	/**
	 * The node as stored in the rule.
	 */
	@NotNull
	JSONObject getJSONObject() throws JSONException;
}
