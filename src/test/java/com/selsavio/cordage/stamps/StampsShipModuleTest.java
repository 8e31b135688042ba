package com.selsavio.cordage.stamps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBWeight;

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
		System.setProperty("stamps.integrationId", "INTEGRATION-ID");
		server = CarrierTestSteps.start(StampsSoapServer.start(0), "stamps.url", "/swsim/swsimv50.asmx");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void balanceUnpaidPurchaseAndNoLabelWithoutPostage() throws Exception {
		StampsShipModule module = null;
		// Only an exact class match counts, so a subclass of StampsShipModule would not be picked.
		for (ShippingModule sm : CorePluginManager.getShippingModules())
			if (sm.getClass() == StampsShipModule.class)
				module = (StampsShipModule) sm;
		assertNotNull("Stamps.com module loaded", module);
		StampsAccount account = module.createEmptyAccount();
		account.setUsername("shipper");
		account.setPassword("secret");
		CarrierTestSteps.assertUnpaid(module, account, StampsException.class);

		// The package is 12 oz, sent by Priority Mail.
		Order order = CarrierTestSteps.order(StampsShipModule.SHIP_NAME, "Priority Mail", DBWeight.of(12, DBWeight.Unit.OZ), null);
		// buyLabel has to throw. Reaching fail() means a label was bought without postage.
		try {
			module.buyLabel(order.getBoxes()[0]);
			fail("a label without postage");
		} catch (StampsException e) {
			// Only the start of the message is checked, so the rest of the text may vary.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Insufficient postage"));
		}
	}
}
