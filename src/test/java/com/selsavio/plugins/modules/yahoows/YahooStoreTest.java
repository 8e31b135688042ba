/*
 * Sets the yahoo.orders.url system property to a local Yahoo order server. It then builds a Yahoo
 * account through its sheet with a store id, a token and a starting order id. The download must
 * bring in the unshipped order with its shipping name and item quantity. After import, shipping
 * and update, the server's copy must carry status 7, the tracking number and the shipper ups. The
 * server and the property are cleaned up in the finally block.
 */
package com.selsavio.plugins.modules.yahoows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.yahoows.ui.YahooAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import yahooserver.YahooOrderServer;

/**
 * A Yahoo! WS store account set up through its add-account sheet against the order service's
 * stand-in, its unshipped orders downloaded into the database and a shipment sent back.
 */
public class YahooStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		YahooOrderServer store = new YahooOrderServer(0, "yhst-1", "t0k");
		// The property is set before the account is created, so the module sends its requests to
		// this server; it is cleared in the finally block so it does not leak into later tests.
		System.setProperty("yahoo.orders.url", store.getUrl());
		try {
			// Order 73001 has status 0 and is the one expected from the download; 73002 already
			// has status 7, the same value the update writes, and must not come in.
			store.addOrder(order(73001, 0));
			store.addOrder(order(73002, 7));

			YahooAccount account = StoreTestSteps.addAccount(PluginManager.getPluginById("Yahoo! Importer Module V1"), YahooAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView sheet) {
					YahooAccountCreateView view = (YahooAccountCreateView) sheet;
					view.storeId.setText("yhst-1");
					view.token.setText("t0k");
					// The starting order id is the lower of the two ids, so both orders lie in the
					// requested range and the status alone decides which one is downloaded.
					view.startingOrderId.setText("73001");
				}
			});
			assertEquals("yhst-1", account.getStoreId());

			long id = StoreTestSteps.download(account, "the unshipped order");
			Order order = StoreTestSteps.order(id, "73001", 2);
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));

			StoreTestSteps.importShipAndUpdateAll(account, id, "1Z888");
			String shipped = store.getOrder(73001);
			// The pattern needs status 7 before the tracking number, and the shipper directly
			// after it with only whitespace in between.
			assertTrue(shipped, shipped.matches("(?s).*<StatusID>7</StatusID>.*<TrackingNumber>1Z888</TrackingNumber>\\s*<Shipper>ups</Shipper>.*"));
		} finally {
			store.stop();
			System.clearProperty("yahoo.orders.url");
		}
	}

	/**
	 * Builds one Yahoo order in XML with the given id and status code and a creation time of now.
	 * Locale.US keeps the day and month names in English whatever the default locale is. The same
	 * address block is used for both the bill-to and the ship-to parts.
	 */
	private static String order(long id, int status) {
		String address = "<GeneralInfo><FirstName>Ada</FirstName><LastName>Lovelace</LastName></GeneralInfo>"
				+ "<AddressInfo><Address1>12 St James's Sq</Address1><City>London</City><Country>GB</Country></AddressInfo>";
		return "<Order><OrderID>" + id + "</OrderID><Currency>USD</Currency><CreationTime>"
				+ new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US).format(new Date()) + "</CreationTime><StatusList><OrderStatus><StatusID>"
				+ status + "</StatusID></OrderStatus></StatusList><OrderTotals><Subtotal>9.00</Subtotal><Shipping>5.00</Shipping><Total>14.00</Total></OrderTotals>"
				+ "<BuyerEmail>ada@example.com</BuyerEmail><BuyerComments/><ShipMethod>UPS Ground</ShipMethod><PaymentProcessor>card</PaymentProcessor>"
				+ "<BillToInfo>" + address + "</BillToInfo><ShipToInfo>" + address + "</ShipToInfo><ItemList><Item><ItemID>w1</ItemID><ItemCode>W-1</ItemCode>"
				+ "<Description>Widget</Description><Quantity>2</Quantity><UnitPrice>4.50</UnitPrice><Taxable>false</Taxable></Item></ItemList></Order>";
	}
}
