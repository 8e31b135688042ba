/*
 * Writes a CSV of three orders, installs the sample map, and gives the file to the importer of the
 * Sample Map CSV type. On the SWT thread it opens the keyed import window, keys in order number
 * 6002 and presses Import. The test thread then waits for the last-import list to change and
 * closes the window. Exactly one order, the one in Austin, must have been imported.
 */
package com.selsavio.ui.keyedimportdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.importdialog.KeyedOrderImportDriver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Keyed Import: of a CSV file read with the sample map, only the order keyed in is imported.
 */
public class KeyedImportControllerTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void onlyTheKeyedOrderIsImported() throws Exception {
		File csv = File.createTempFile("keyed", ".csv");
		Files.write(csv.toPath(), ("Order Number,Order Date,Ship Name,Ship Company,Ship Address 1,Ship Address 2,"
				+ "Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,Ship Via,Part Number,Description,"
				+ "Quantity,Price,Weight\n"
				+ "6001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,USPS,BALL,Ball,1,4.50,1\n"
				+ "6002,3/14/2024,Bo Chan,,2 Elm St,,Austin,TX,78701,US,,,USPS,CAP,Cap,1,9.99,1\n"
				+ "6003,3/14/2024,Cy Dee,,3 Oak St,,Dallas,TX,75201,US,,,USPS,MUG,Mug,1,5.00,1\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
		final OrderFileImporter importer = (OrderFileImporter) Rs.getInstance().importers.getByName("Sample Map CSV")
				.getOrderImporter();
		importer.setFilename(csv.getPath());
		// Kept for an identity comparison: the loop below waits until a different list object is
		// returned, not merely one with other content.
		final List<Long> before = Rs.getInstance().getLastImportOrderTrueIds();

		SwtThread.syncExec(new Runnable() {
			public void run() {
				new KeyedOrderImportDriver(importer, false).open();
				KeyedImportShell view = (KeyedImportShell) KeyedImportController.getInstance().getView();
				view.getOrderNumberStart().setText("6002");
				view.getImportButton().notifyListeners(SWT.Selection, null);
			}
		});
		// Waits up to 20 seconds, checking every 100 ms; on timeout the loop just stops and the
		// assertions below run against the list as it is.
		for (long end = System.currentTimeMillis() + 20000; Rs.getInstance().getLastImportOrderTrueIds() == before
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
		}

		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Closed on the UI thread once the import has finished.
				KeyedImportController.getInstance().close();
			}
		});

		List<Long> ids = Rs.getInstance().getLastImportOrderTrueIds();
		// Order 6002 is the only row shipped to Austin, so the city identifies it.
		assertEquals(1, ids.size());
		assertEquals("Austin", OrderBuffer.getInstance().getOrderByPK(ids.get(0)).getShippingAddress().getCity().toString());
	}
}
