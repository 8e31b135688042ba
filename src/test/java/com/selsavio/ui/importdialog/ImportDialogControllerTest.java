/*
 * Writes a CSV whose two rows share order number 5001 and installs the sample map file from the
 * application's maps folder. It then imports the file through FileImportSteps with the import type
 * named Sample Map CSV. Both rows must merge into one order, in Paris, whose first box holds two
 * items.
 */
package com.selsavio.ui.importdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.data.OrderBuffer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Import: a CSV file imported with the sample map (installed as Manage Imports installs a
 * map file), as the import dialog starts it.
 */
public class ImportDialogControllerTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void csvFileImportedWithTheSampleMapBecomesOrders() throws Exception {
		File csv = File.createTempFile("orders", ".csv");
		Files.write(csv.toPath(), ("Order Number,Order Date,Ship Name,Ship Company,Ship Address 1,Ship Address 2,"
				+ "Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,Ship Via,Part Number,Description,"
				+ "Quantity,Price,Weight\n"
				+ "5001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,UPS Ground,BALL,Red ball,2,4.50,1.5\n"
				+ "5001,3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,UPS Ground,BAT,Bat,1,20.00,2\n")
				.getBytes(StandardCharsets.UTF_8));
		// The map is installed before the import, because its import type is then picked by name.
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
		List<Long> ids = FileImportSteps.importFile("Sample Map CSV", csv);
		// One key only, since rows with the same order number make a single order.
		assertEquals(1, ids.size());
		Order order = OrderBuffer.getInstance().getOrderByPK(ids.get(0));
		assertEquals("5001", order.getId());
		assertEquals("Paris", order.getShippingAddress().getCity().toString());
		// Two items, one for each CSV row.
		assertEquals(2, order.getBoxes()[0].getItems().length);
	}
}
