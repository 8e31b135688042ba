package com.selsavio.plugins.modules.thub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderImporterSourceUI;
import com.selsavio.mapwizard.MapEditWizard;
import com.selsavio.mapwizard.PickSourceController;
import com.selsavio.ui.importdialog.FileImportSteps;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The T-Hub module's built-in import map, which names no data source, table or links: File >
 * Import with it reports the missing table, and a copy of it opens in the map wizard's ODBC page.
 */
public class THubImportModuleTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void theBuiltInMapWithoutATableIsReportedAndEditedAsACopy() throws Exception {
		// False: the built-in map names no table to import from.
		assertFalse(FileImportSteps.chosenImporter("THub ODBC").startImport(new OrderImporterSourceUI(), false));

		// A clone is edited so the built-in map stays unchanged; clearing isBuiltin and renaming
		// it make it an ordinary map.
		final OrderMap copy = OrderMapManager.getInstance().mapForName("THub").clone();
		copy.isBuiltin = false;
		copy.setName("THub Copy");
		// Carries the page check out of the SWT thread to the assert below.
		final AtomicBoolean shown = new AtomicBoolean();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				MapEditWizard wizard = new MapEditWizard("Edit Order Map Wizard", false, null, copy);
				wizard.setVisible(true);
				// The first step forward must land on the source page.
				wizard.goToNextPage();
				shown.set(wizard.getCurrentPage() instanceof PickSourceController);
				wizard.setVisible(false);
			}
		});
		assertTrue(shown.get());
	}
}
