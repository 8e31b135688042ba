/*
 * Deletes the sample import map and checks that its "Sample Map CSV" importer is gone. It then
 * runs the updater step that installs the sample map, and checks that the importer is registered
 * again at once, with no restart.
 */
package com.selsavio.cordage.plugins.ordermaps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.Rs;
import com.selsavio.updater.Updater;
import com.selsavio.updater._402InstallSampleMap2;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import maps that the updater copies into the map folder are offered for import at once.
 */
public class OrderMapManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void sampleMapInstalledByTheUpdaterIsOffered() throws Exception {
		OrderMapManager.getInstance().deleteMapByName("Sample Map");
		assertNull(Rs.getInstance().importers.getByName("Sample Map CSV"));

		// Runs this one update step directly; the second argument is false.
		Updater.getInstance().performUpdate(new _402InstallSampleMap2(), false);

		assertNotNull(Rs.getInstance().importers.getByName("Sample Map CSV"));
	}
}
