/*
 * Checks that settings written through RS7Preferences survive being read by a fresh instance.
 * Before the class runs, user.home is pointed at a temporary folder and the library folder is
 * looked up again from it, so every file the tests write lands there. After the class, both are
 * restored and the running program's autosave is turned back on. reloaded() stands for a new
 * program start, and each test saves through one instance and asserts on another.
 */
package com.selsavio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.PreferencesProvider;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.updater.AddPackagingColumnToSettingsUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings written to the data folder and read back by a new start of the program.
 */
public class RS7PreferencesTest {

	/**
	 * Created once for the whole class, so files written by one test are still present for the
	 * tests after it.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Key of the products table in the saved table column state.
	 */
	private static final String PRODUCTS = "com.selsavio.ui.products.ProductController.productTable";

	private static String userHome;
	private static String libraryFolder;
	/** The settings of the program when it runs in this test run; they save nothing meanwhile. */
	private static Preferences running;

	@BeforeClass
	public static void setUpDataFolder() {
		// Kept so restoreHome can put the real home back.
		userHome = System.getProperty("user.home");
		running = PreferencesProvider.getInstance().getPreferences();
		if (running != null) {
			// Remembered only when a running program exists; restoreHome hands it back to both
			// Application and CoreApplication.
			libraryFolder = Application.getLibraryFolder();
			running.setAutoSave(false);
		}
		System.setProperty("user.home", home.getRoot().getPath());
		// Found again from the new home, should an earlier test have looked it up.
		Application.setLibraryFolder(null);
		ApplicationProvider.getInstance().setApplication(Application.getSharedApplication());
		CoreApplication.getInstance().setCoreLibraryFolder(Application.getLibraryFolder());
		// The program's own settings, which loading settings reads the table sort order from.
		RS7Preferences.getInstance();
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", userHome);
		// Found again by a later start of the program, or the running program's own again.
		Application.setLibraryFolder(libraryFolder);
		if (running != null) {
			CoreApplication.getInstance().setCoreLibraryFolder(libraryFolder);
			running.setAutoSave(true);
		}
	}

	/** The settings as the next start of the program reads them from the data folder. */
	private static RS7Preferences reloaded() {
		// A new FileSettings each time, so load reads the data folder through an instance that
		// shares nothing with earlier ones.
		RS7Preferences preferences = new RS7Preferences(new FileSettings());
		preferences.load();
		return preferences;
	}

	@Test
	public void settingsAndSavedSearchesSurviveASaveAndAReload() {
		RS7Preferences saved = reloaded();
		saved.setValue(RegistryKey.WEIGHT_UNITS, "KG");
		// SmartSearch is among the classes FileSetting accepts in a serialized entry, which is
		// what lets the search be read back.
		saved.setSmartSearches(Arrays.asList(new SmartSearch("Big orders", "TOTAL > \"MONEY('100 USD')\"")));
		saved.save();

		Preferences preferences = reloaded();
		assertEquals("KG", preferences.getWeightUnits().name());
		List<SmartSearch> searches = ((RS7Preferences) preferences).getSmartSearches();
		assertEquals(1, searches.size());
		assertEquals("Big orders", searches.get(0).getDisplayName());
		assertEquals("TOTAL > \"MONEY('100 USD')\"", searches.get(0).getRawSearchText());
	}

	@Test
	public void aSettingsUpdateRunAfterTheSettingsLoadedIsKeptByTheNextSave() throws Exception {
		// Seeds the settings file with a products table whose only column is Part Number; that
		// missing column is what makes the update needed.
		new FileSettings().saveJsonSettings(new JSONObject("{\"swt-abstract-table-state-columns\": {\"" + PRODUCTS + "\": [\"Part Number\"]}}"));
		RS7Preferences preferences = reloaded();
		AddPackagingColumnToSettingsUpdate update = new AddPackagingColumnToSettingsUpdate();
		assertTrue(update.needUpdate());
		update.doUpdate(null);
		// With autosave on, setting LENGTH_UNITS saves; the assertions check that this save, made
		// from settings loaded before the update ran, keeps the Packaging column the update added.
		preferences.setAutoSave(true);
		preferences.setValue(RegistryKey.LENGTH_UNITS, "CM");

		Map<?, ?> columns = (Map<?, ?>) reloaded().getValue(RegistryKey.SWT_ABSTRACT_TABLE_STATE_COLUMNS);
		assertEquals(Arrays.asList("Part Number", "Packaging"), columns.get(PRODUCTS));
		// A fresh update finds the column present and no longer needs to run.
		assertFalse(new AddPackagingColumnToSettingsUpdate().needUpdate());
	}

	@Test
	public void aModuleWideValueIsNoConfigurationBeforeOrAfterAReload() {
		RS7Preferences preferences = reloaded();
		// A value for the module as a whole: after the reload it still forms no configuration, yet
		// a new configuration starts out with it.
		preferences.setModuleValue("Sample Module V1", "POLICY", "P-7");
		preferences.save();

		Preferences again = reloaded();
		assertEquals(0, again.getModuleConfigurations("Sample Module V1").size());
		assertEquals("P-7", again.getModuleValue("Sample Module V1", "POLICY"));
		assertEquals("P-7", again.addModuleConfiguration("Sample Module V1").get("POLICY"));
	}

	@Test
	public void aSiteDefaultHoldingAnObjectOfAnotherKindIsNotRead() throws Exception {
		// Builds an entry the way FileSetting.serialize does, Java-serialized, gzipped and base64
		// encoded, but holding a java.io.File, a class outside FileSetting's accepted set.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(new File("labels"));
		out.close();
		File siteDefaults = new File(new FileSettings().getSiteDefaultsFilePath());
		siteDefaults.getParentFile().mkdirs();
		// Written to the site defaults file under a "/BGS" key, so it is read as a serialized
		// setting.
		Files.write(siteDefaults.toPath(), ("{\"print-setup/BGS\": \"" + Base64.getEncoder().encodeToString(bytes.toByteArray())
				+ "\"}").getBytes(StandardCharsets.UTF_8));
		try {
			assertNull(reloaded().getValue(RegistryKey.PRINT_SETUP));
		} finally {
			// Deleted so later tests in the class don't read this site default.
			siteDefaults.delete();
		}
	}
}
