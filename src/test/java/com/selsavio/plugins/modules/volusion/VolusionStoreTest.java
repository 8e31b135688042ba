/*
 * Builds a Volusion account through its add-account sheet from the server's order URL. It feeds
 * the server two orders, a customer and a product. The download must bring in only the order in
 * Processing, with the customer's e-mail as its shipping e-mail and the product's warehouse
 * location as the item's pick location. The Already Imported column reads No before import and Yes
 * after the order has been imported, shipped and updated. The server's copy of the order must then
 * show the Shipped status and the tracking number.
 */
package com.selsavio.plugins.modules.volusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.volusion.ui.VolusionAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import volusionserver.VolusionServer;

/**
 * A Volusion account set up through its add-account sheet with the order URL of the store's
 * stand-in, its orders in Processing downloaded with their customers' e-mail and products' pick
 * locations, and a shipment sent back.
 */
public class VolusionStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		final VolusionServer store = new VolusionServer(0, "ada@example.com", "E5C");
		try {
			// Only the Processing order is expected from the download; the Shipped one is there to
			// show that other statuses are filtered out.
			store.add(order("95001", "Processing"));
			store.add(order("95002", "Shipped"));
			// CustomerID 77 matches the CustomerID in the order XML built by order, which is how
			// the e-mail reaches the order's shipping address.
			store.add("<Customers><CustomerID>77</CustomerID><EmailAddress>ada@example.com</EmailAddress><AccessKey>C</AccessKey></Customers>");
			// ProductID 11 matches the order detail's ProductID, and its WarehouseLocation becomes
			// the item's pick location of A-3.
			store.add("<Products><ProductID>11</ProductID><WarehouseLocation>A-3</WarehouseLocation><AutoDropShip>N</AutoDropShip><Ships_By_Itself>N</Ships_By_Itself></Products>");

			VolusionAccount account = StoreTestSteps.addAccount(VolusionImportModule.getInstance(), VolusionAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView sheet) {
					// fill cannot throw checked exceptions, so any failure while reaching the
					// field is rethrown as an AssertionError to fail the test.
					try {
						((VolusionAccountCreateView) sheet).getOrderUrl().setText(store.getOrderUrl());
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			});
			// getOrderUrl returns an object, so toString is needed to compare it with the server's
			// string.
			assertEquals(store.getOrderUrl(), account.getOrderUrl().toString());

			long id = StoreTestSteps.download(account, "the order in Processing");
			Order order = StoreTestSteps.order(id, "95001", 2);
			assertEquals("ada@example.com", order.getShippingAddress().getEmail().toString(""));
			assertEquals("A-3", order.getBoxes()[0].getItems()[0].getPickLocation().toString(""));
			// the import browser's Already Imported column
			assertEquals("No", OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue().getValueFrom(order));

			StoreTestSteps.importShipAndUpdateAll(account, id, "1Z999");
			assertEquals("Yes", OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue().getValueFrom(OrderBuffer.getInstance().getOrderByPK(id)));
			String shipped = store.getOrder("95001");
			// (?s) lets . cross line breaks, and the pattern needs the Shipped status to appear
			// before the tracking number in the stored XML.
			assertTrue(shipped, shipped.matches("(?s).*<OrderStatus>Shipped</OrderStatus>.*<TrackingNumber>1Z999</TrackingNumber>.*"));
		} finally {
			store.stop();
		}
	}

	/**
	 * Builds one order record in Volusion XML with the given id and status, dated now in the Los
	 * Angeles time zone. The pattern h:m:s a uses unpadded 12-hour fields with an English AM/PM
	 * marker, so the date parses the same way under any default locale. CustomerID 77 and
	 * ProductID 11 tie the order to the customer and product records the test adds.
	 */
	private static String order(String id, String status) {
		SimpleDateFormat placed = new SimpleDateFormat("MM/dd/yyyy h:m:s a", Locale.ENGLISH);
		placed.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return "<Orders><OrderID>" + id + "</OrderID><OrderStatus>" + status + "</OrderStatus><OrderDate>" + placed.format(new Date())
				+ "</OrderDate><CustomerID>77</CustomerID><ShipFirstName>Ada</ShipFirstName><ShipLastName>Lovelace</ShipLastName>"
				+ "<ShipAddress1>12 St James's Sq</ShipAddress1><ShipCity>London</ShipCity><ShipCountry>GB</ShipCountry><ShippingMethodID>701</ShippingMethodID>"
				+ "<TotalShippingCost>5.00</TotalShippingCost><OrderDetails><ProductID>11</ProductID><ProductCode>W-1</ProductCode><ProductName>Widget</ProductName>"
				+ "<Quantity>2</Quantity><ProductPrice>4.50</ProductPrice><TotalPrice>9.00</TotalPrice></OrderDetails></Orders>";
	}
}
