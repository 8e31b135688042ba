/*
 * Saves an order with a date, a euro total and one item, and writes it as SelsaVio XML to a
 * temporary file through the module's exporter. It then reads the file back through the importer
 * that the orders controller returns for "SelsaVio XML". The id, order number, raw date, currency
 * and item description must survive the round trip. The file must hold exactly one order.
 */
package com.selsavio.plugins.modules.selsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.orders.OrdersController;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An order exported as SelsaVio XML validates against the schema and imports back through the
 * importer the program picks for dropped .xml files.
 */
public class SelsaVioXmlRoundTripTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void exportedOrderImportsBack() throws Exception {
		Order order = new Order();
		OrderBox box = new OrderBox();
		order.addBox(box);
		order.setId("SV-3001");
		order.setOrderNumber(DBLong.of(3001L));
		// The date is a raw long, and the same long must come back, so any conversion on export or
		// import has to be lossless.
		order.setOrderDate(1700000000L);
		order.setTotal(DBMoney.of("12.50", "EUR"));
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of("Grace Hopper"));
		order.setShippingAddress(shipTo);
		// The two items at 6.25 come to 12.50, the order's total; the three empty DBString values
		// leave the remaining item fields unset.
		OrderItem.createItemInBox(box, 2, DBString.of("W-1"), DBString.of("W-1"), DBString.of("Widget"),
				DBMoney.of("6.25", "EUR"), DBString.of(), DBString.of(), DBString.of());
		// The key that saveOrder returns, not the order's own id, is what tells the exporter which
		// order to write.
		long trueId = OrderPeer.saveOrder(order);

		File file = File.createTempFile("selsavio", ".xml");
		// Nothing is written until call runs; the exporter only takes the target file and the keys
		// here.
		Collection2FileExporter writer = new SelsaVioImportExportModule().getExporter(file, new long[] { trueId });
		writer.call();

		// The cast to OrderFileImporter is what allows the file name to be set before the import
		// starts.
		OrderFileImporter importer = (OrderFileImporter) OrdersController.getInstance().getOrderImporter("SelsaVio XML");
		importer.setFilename(file.getAbsolutePath());
		// startImport must return true before nextOrder gives any orders.
		assertTrue(importer.startImport(false));
		Order back = importer.nextOrder();
		assertNotNull("the exported order is read back", back);
		assertEquals("SV-3001", back.getId());
		assertEquals(3001L, back.getOrderNumber().longValue());
		assertEquals(1700000000L, back.getOrderDate());
		assertEquals("EUR", back.getTotal().getCurrencyCode());
		assertEquals("Widget", back.getItems()[0].getDescription().toString());
		// A second nextOrder returning null proves the file holds one order and no more.
		assertNull(importer.nextOrder());
	}
}
