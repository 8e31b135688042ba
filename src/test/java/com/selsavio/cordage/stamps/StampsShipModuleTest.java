package com.selsavio.cordage.stamps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stampsserver.StampsSoapServer;

/**
 * The Stamps.com module against the web service's stand-in, which takes no payment: the meter and
 * balance are read, a postage purchase is rejected as unpaid, and a label of a rated package is
 * refused for want of postage.
 */
public class StampsShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StampsSoapServer.start(0);
		System.setProperty("stamps.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/swsim/swsimv50.asmx");
		System.setProperty("stamps.integrationId", "INTEGRATION-ID");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void balanceUnpaidPurchaseAndNoLabelWithoutPostage() throws Exception {
		StampsShipModule module = null;
		for (ShippingModule sm : CorePluginManager.getShippingModules())
			if (sm.getClass() == StampsShipModule.class)
				module = (StampsShipModule) sm;
		assertNotNull("Stamps.com module loaded", module);
		StampsAccount account = module.createEmptyAccount();
		account.setUsername("shipper");
		account.setPassword("secret");
		assertEquals("0.00", module.getPostageBalance(account).getAmountString());
		try {
			module.purchasePostage(account, DBMoney.of("25.00"));
			fail("a purchase went through");
		} catch (StampsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not paid"));
		}

		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(DBWeight.of(12, DBWeight.Unit.OZ));
		order.addBox(box);
		order.setShipVia(DBString.of(StampsShipModule.SHIP_NAME));
		order.setShipType(DBString.of("Priority Mail"));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215"));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Dayton", "OH", "45402"));
		try {
			module.buyLabel(order.getBoxes()[0]);
			fail("a label without postage");
		} catch (StampsException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Insufficient postage"));
		}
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
