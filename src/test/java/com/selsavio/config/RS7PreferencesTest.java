package com.selsavio.config;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.plugins.scripting.automation.SmartSearch;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings written to the data folder and read back by a new start of the program.
 */
public class RS7PreferencesTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String userHome;

	@BeforeClass
	public static void setUpDataFolder() {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		// Found again from the new home, should an earlier test have looked it up.
		Application.setLibraryFolder(null);
		ApplicationProvider.getInstance().setApplication(Application.getSharedApplication());
		CoreApplication.getInstance().setCoreLibraryFolder(Application.getLibraryFolder());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/** The settings as the next start of the program reads them from the data folder. */
	private static RS7Preferences reloaded() {
		RS7Preferences preferences = new RS7Preferences(new FileSettings());
		preferences.load();
		return preferences;
	}

	@Test
	public void settingsAndSavedSearchesSurviveASaveAndAReload() {
		RS7Preferences saved = (RS7Preferences) RS7Preferences.getInstance();
		saved.setValue(RegistryKey.WEIGHT_UNITS, "KG");
		saved.setSmartSearches(Arrays.asList(new SmartSearch("Big orders", "TOTAL > \"MONEY('100 USD')\"")));
		saved.save();

		Preferences preferences = reloaded();
		assertEquals("KG", preferences.getWeightUnits().name());
		List<SmartSearch> searches = ((RS7Preferences) preferences).getSmartSearches();
		assertEquals(1, searches.size());
		assertEquals("Big orders", searches.get(0).getDisplayName());
		assertEquals("TOTAL > \"MONEY('100 USD')\"", searches.get(0).getRawSearchText());
	}
}
