package com.selsavio.plugins.automation;

import com.selsavio.cordage.automation.Rule;

import java.util.ArrayList;

/**
 * A list of automation rules, in the order the rule manager hands them out.
 */
public class AutomationRulesList extends ArrayList<Rule> {
	/**
	 * ArrayList is Serializable, so this id is fixed. Changing it stops lists serialized earlier
	 * from being read.
	 */
	private static final long serialVersionUID = 1L;
}
