/*
 * Adds the "Linked Orders" row to the order inspector's row list stored in preferences. Completion
 * is tracked with a Preferences flag rather than a DBConfig key: needUpdate reads the flag, and
 * doUpdate sets it as its last step.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Enables the Linked Orders inspector section for all existing users
 */
public class _730LinkedOrdersSectionEnable extends UpdateTask {

	private static final String CONFIG_KEY = "u_730LinkedOrdersEnable";

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		return !Preferences.getInstance().isLinkedOrdersSectionEnableUpdate();
	}

	@Override
	public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
		@SuppressWarnings("unchecked")
		HashMap<String, ArrayList<String>> r = (HashMap<String, ArrayList<String>>)Preferences.get(RegistryKey.INSPECTOR_MODEL_ROWS);
		String identifier = "orderInspector0";
		// If there is no list under orderInspector0, nothing is added but the flag is still set.
		// The contains check keeps a repeat run from adding a duplicate.
		if (r.containsKey(identifier)) {
			ArrayList<String> options = r.get(identifier);
			if (!options.contains("Linked Orders")) {
				// The list taken from the preferences map is changed in place; no put back into
				// Preferences follows.
				options.add("Linked Orders");
			}
		}
		Preferences.getInstance().setLinkedOrdersSectionEnableUpdate(true);
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
