/*
 * Registers a UPS account through the account creation workflow and ships one order, checking its
 * tracking number and label. The shipment is then voided. The developer licence property is set
 * before the server starts, and all module calls in the test go to that server.
 */
package com.selsavio.cordage.upsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import upsserver.UpsXmlServer;

/**
 * The UPS module: an account registered through the account creation task, an order shipped with
 * a label from the UPS XML tools (their stand-in), and the shipment voided.
 */
public class UPSOnlineShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("ups.developerLicenseNumber", "DEV-LICENCE");
		// The server is started on port 0, and its path is passed with the ups.url key.
		server = CarrierTestSteps.start(UpsXmlServer.start(0), "ups.url", "/ups.app/xml");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void registerShipAndVoid() throws Exception {
		UPSOnlineShipModule module = UPSOnlineShipModule.instance();
		assertNotNull("UPS module loaded", module);
		// The workflow's account number and address are set directly on its fields rather than
		// through a screen.
		UPSAccountCreationWorkflow creation = new UPSAccountCreationWorkflow(module);
		creation.accountNumber = "A1B2C3";
		creation.address.setName(DBString.of("Grace Hopper"));
		creation.address.setCompany(DBString.of("Ship Room"));
		creation.address.setAddress1(DBString.of("1 Main St"));
		creation.address.setCity(DBString.of("Columbus"));
		creation.address.setState(DBString.of("OH"));
		creation.address.setZip(DBString.of("43215"));
		creation.address.setCountryString(DBString.of("US"));
		// The first call() only fetches the licence agreement text. The second call() registers
		// the account and returns it, so two calls are needed, in this order.
		creation.call();
		assertNotNull("license text to accept", creation.licenseAgreementText);
		UPSAccount account = (UPSAccount) creation.call();
		assertTrue(account.isConfigured());
		// The account number is stored in the module's first saved configuration, under
		// UPSAccount.ACCOUNT_NUMBER.
		assertEquals("A1B2C3", Preferences.getInstance().getModuleConfigurations(module.getDebugName()).get(0).get(UPSAccount.ACCOUNT_NUMBER));

		Order order = CarrierTestSteps.order(UPSOnlineShipModule.SHIP_NAME, "UPS Ground", DBWeight.of(3, DBWeight.Unit.LBS), null);
		order.setId("UPS-1");
		long id = CarrierTestSteps.ship(order);
		OrderBox shipped = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0];
		// The tracking number must begin with "1Z", then the account number A1B2C3, then "03".
		assertTrue(shipped.getTrackingNumber().toString("").startsWith("1ZA1B2C303"));
		assertEquals(800, module.makeLabel(shipped, 203).getBufferedImage().getWidth());

		// The void finds the shipment through the order's SHIPMENT_ID custom value.
		CarrierTestSteps.voidShipment(id, UPSOnlineShipModule.SHIPMENT_ID);
	}
}
