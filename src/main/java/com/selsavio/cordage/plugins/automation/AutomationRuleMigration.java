package com.selsavio.cordage.plugins.automation;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Changes of stored automation predicates between versions.
 */
public class AutomationRuleMigration {

	private AutomationRuleMigration() {
	}

	/**
	 * The property names renamed in version 7.5.0, old name to new name, used to bring stored
	 * predicates (saved searches, rules) up to date.
	 */
	public static class _750_new_variables_migration {

		/**
		 * The map is empty, so no property name is renamed and stored predicates pass through this
		 * migration unchanged.
		 */
		@NotNull
		public static final Map<String, String> updateVariables = Collections.emptyMap();

		private _750_new_variables_migration() {
		}
	}
}
