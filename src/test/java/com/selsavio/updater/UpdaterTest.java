package com.selsavio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.updater.UpdateTask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own updates of its data and settings, found and applied by the updater: each
 * built-in update of the later startup stage that is still needed runs, with the updater's progress
 * window, and is not needed afterwards; the correction of the settings file keeps text settings
 * as they were typed.
 */
public class UpdaterTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void laterStageUpdatesRunAndAreNotNeededAgain() throws Exception {
		for (UpdateTask task : BuiltinUpdates.updates) {
			if (task.isEarlyStage())
				continue;
			if (task.needUpdate())
				Updater.getInstance().performUpdate(task, false);
			assertFalse(task.getClass().getSimpleName() + " still needed", task.needUpdate());
		}
	}

	@Test
	public void settingsCorrectionKeepsLeadingZerosOfATextOfDigits() throws Exception {
		Object prefix = Preferences.get(RegistryKey.CREATE_ORDER_PREFIX);
		try {
			// an order number prefix of digits, as the user types it on the general settings page
			Preferences.put(RegistryKey.CREATE_ORDER_PREFIX, "007");
			CorrectJsonSettingsUpdate correction = new CorrectJsonSettingsUpdate();
			if (correction.needUpdate())
				Updater.getInstance().performUpdate(correction, false);
			assertEquals("007", new FileSettings().loadJsonSettings().get(RegistryKey.CREATE_ORDER_PREFIX.getName()));
		} finally {
			Preferences.put(RegistryKey.CREATE_ORDER_PREFIX, prefix);
		}
	}

	@Test
	public void settingsCorrectionKeepsTheDialogsTurnedOff() throws Exception {
		Object prefix = Preferences.get(RegistryKey.CREATE_ORDER_PREFIX);
		Object dialogs = Preferences.get(RegistryKey.DIALOG_OPTIONS);
		try {
			// a warning turned off with "don't show again", and an order number prefix of digits
			Preferences.getInstance().setDialogOption("com.selsavio.printing.UpsThermal2844Warning", true);
			Preferences.put(RegistryKey.CREATE_ORDER_PREFIX, "7");
			CorrectJsonSettingsUpdate correction = new CorrectJsonSettingsUpdate();
			if (correction.needUpdate())
				Updater.getInstance().performUpdate(correction, false);
			assertTrue(new FileSettings().loadJsonSettings().getJSONObject(RegistryKey.DIALOG_OPTIONS.getName())
					.getBoolean("com.selsavio.printing.UpsThermal2844Warning"));
		} finally {
			Preferences.put(RegistryKey.CREATE_ORDER_PREFIX, prefix);
			Preferences.put(RegistryKey.DIALOG_OPTIONS, dialogs);
		}
	}
}
