/*
 * Each test imports a resource file with a named import type through FileImportSteps.importFile.
 * It then loads the two new orders by key from OrderBuffer and checks fields of both. imported
 * asserts exactly two new keys and keeps them in import order, so index 0 is the file's first
 * order.
 */
package com.selsavio.plugins.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.importdialog.FileImportSteps;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Import of the order files of two stores, two orders each (in src/test/resources): a
 * Yahoo! Store order list (its DTD is the one the program holds) and a Network Solutions order
 * download.
 */
public class StoreOrderFilesImportTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void yahooOrderList() throws Exception {
		Order[] orders = imported("Yahoo! XML", "/yahoo/orders.xml");
		assertEquals("teastore-1001", orders[0].getId());
		assertEquals("Babbage", orders[0].getBillingAddress().getNameLast().toString());
		assertEquals("Green tea [Loose,250 g]", orders[0].getItems()[0].getDescription().toString());
		// The total is compared as its amount string with two decimals.
		assertEquals("36.10", orders[0].getTotal().getAmountString());
		assertEquals("teastore-1002", orders[1].getId());
		assertEquals("Happy birthday", orders[1].getMessage().toString());
	}

	@Test
	public void yahooOrderListWithAnOrderPaidWithoutACard() throws Exception {
		// The file has an order paid without a card, yet both orders still import with their
		// fields.
		Order[] orders = imported("Yahoo! XML", "/yahoo/orders-paid-without-card.xml");
		assertEquals("Visa", orders[0].getPaymentType().toString());
		assertEquals("teastore-2002", orders[1].getId());
		assertEquals("Dijkstra", orders[1].getShippingAddress().getNameLast().toString());
	}

	@Test
	public void networkSolutionsOrderDownload() throws Exception {
		Order[] orders = imported("Network Solutions XML", "/networksolutionsxml/orders.xml");
		assertEquals("2001", orders[0].getId());
		assertEquals("Engines Ltd", orders[0].getShippingAddress().getCompany().toString());
		assertEquals("ada@example.com", orders[0].getBillingAddress().getEmail().toString());
		// Unit weights are compared in pounds with a tolerance of 0.001; the second item of order
		// 2001 weighs 2.5 lb.
		assertEquals(2.5, orders[0].getItems()[1].getUnitWeight().doubleValue(DBWeight.Unit.LBS), 0.001);
		assertEquals("2002", orders[1].getId());
		assertTrue(orders[1].hasShipped());
		assertEquals("Gift card", orders[1].getItems()[1].getDescription().toString());
		// The gift card line carries no weight, so it reads as 0 lb.
		assertEquals(0, orders[1].getItems()[1].getUnitWeight().doubleValue(DBWeight.Unit.LBS), 0.001);
	}

	/** The two orders the file imports with the import type of that name. */
	private static Order[] imported(String type, String resource) throws Exception {
		// The resource is turned into a File through its URI, so it must be a file on disk and not
		// an entry in a jar.
		List<Long> ids = FileImportSteps.importFile(type, new File(StoreOrderFilesImportTest.class.getResource(resource).toURI()));
		assertEquals(2, ids.size());
		return new Order[] { OrderBuffer.getInstance().getOrderByPK(ids.get(0)), OrderBuffer.getInstance().getOrderByPK(ids.get(1)) };
	}
}
