/*
 * Rewrites the stored form style preference from the two old "Standard Landscape" names to their
 * "ReadyLabel TFLG1" names, A to A and B to B. needUpdate is true only while the config key is
 * unset and the current preference holds one of the old names. Users on any other style are
 * therefore skipped by the check.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.DBConfig;
import com.selsavio.orders.UpdateException;

/** Updates a user's form selection from the old "Standard Landscape A" to 
 * "ReadyLabel TFLG1 Style A" (and likewise for style B)
 */
public class _430StandardLandscapeRename extends UpdateTask {

	private static final String STANDARD_LANDSCAPE_A = "Standard Landscape A";
	private static final String STANDARD_LANDSCAPE_B = "Standard Landscape B";
	private static final String CONFIG_KEY = "u_430StandardLandscapeRename";

	@Override
	public void doUpdate(final CoreUpdater controller) throws UpdateException {
		// Any other value leaves the preference unchanged, but the key below is still written, so
		// later checks skip the task.
		final String formSetting = (String)Preferences.get(RegistryKey.SETTINGS_FORM_STYLE);
		if (formSetting.equals(STANDARD_LANDSCAPE_A)) {
			Preferences.put(RegistryKey.SETTINGS_FORM_STYLE, "ReadyLabel TFLG1 Style A");
		} else if (formSetting.equals(STANDARD_LANDSCAPE_B)) {
			Preferences.put(RegistryKey.SETTINGS_FORM_STYLE, "ReadyLabel TFLG1 Style B");
		}

		// It worked! Mark the update as performed.
		DBConfig.setConfig(CONFIG_KEY, DBString.of("1"));
	}

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		final String formSetting = (String)Preferences.get(RegistryKey.SETTINGS_FORM_STYLE);
		return !DBConfig.getConfig(CONFIG_KEY).isSet() && (
			formSetting.equals(STANDARD_LANDSCAPE_A) || formSetting.equals(STANDARD_LANDSCAPE_B)
		);
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
