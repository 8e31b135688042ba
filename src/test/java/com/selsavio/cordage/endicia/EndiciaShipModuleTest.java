package com.selsavio.cordage.endicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import endiciaserver.EndiciaLabelServer;

/**
 * The Endicia module against the label server's stand-in, which takes no payment: the balance is
 * read, a postage purchase is refused as unpaid, and a label is refused for want of postage.
 */
public class EndiciaShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = EndiciaLabelServer.start(0);
		System.setProperty(com.selsavio.cordage.endicia.ws.EndiciaService.URL_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/LabelService");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void balanceUnpaidPurchaseAndNoLabelWithoutPostage() throws Exception {
		EndiciaShipModule module = EndiciaShipModule.instance();
		assertNotNull("Endicia module loaded", module);
		final AtomicReference<String> menu = new AtomicReference<String>("");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (MenuItem shipping : MainFrame.getShell().getMenuBar().getItems())
					if ("&Shipping".equals(shipping.getText()))
						for (MenuItem item : shipping.getMenu().getItems())
							if ("Endicia".equals(item.getText()))
								menu.set(items(item.getMenu()));
			}
		});
		assertTrue(menu.get(), menu.get().startsWith("Buy Postage, Create End of Day SCAN Form"));

		EndiciaAccount account = module.createEmptyAccount();
		account.setUsername("2500001");
		account.setPassword("pass phrase");
		assertEquals("0.00", module.getPostageBalance(account).getAmountString());
		try {
			module.purchasePostage(account, DBMoney.of("25.00"));
			fail("a purchase went through");
		} catch (EndiciaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not paid"));
		}

		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(DBWeight.of(12, DBWeight.Unit.OZ));
		order.addBox(box);
		order.setShipVia(DBString.of(EndiciaShipModule.SHIP_NAME));
		order.setShipType(DBString.of("Priority Mail"));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215"));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Dayton", "OH", "45402"));
		try {
			module.makeLabel(order.getBoxes()[0], 203);
			fail("a label without postage");
		} catch (IncompleteDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Insufficient postage"));
		}
	}

	private static String items(Menu menu) {
		StringBuilder names = new StringBuilder();
		for (MenuItem item : menu.getItems())
			names.append(names.length() > 0 ? ", " : "").append(item.getText());
		return names.toString();
	}

	private static OrderAddress address(String name, String street, String city, String state, String zip) {
		OrderAddress a = new OrderAddress();
		a.setName(DBString.of(name));
		a.setAddress1(DBString.of(street));
		a.setCity(DBString.of(city));
		a.setState(DBString.of(state));
		a.setZip(DBString.of(zip));
		a.setCountryString(DBString.of("US"));
		return a;
	}
}
