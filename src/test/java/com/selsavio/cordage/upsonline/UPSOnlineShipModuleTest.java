package com.selsavio.cordage.upsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.voiding.VoidingProcess;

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
		server = UpsXmlServer.start(0);
		System.setProperty("ups.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ups.app/xml");
		System.setProperty("ups.developerLicenseNumber", "DEV-LICENCE");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void registerShipAndVoid() throws Exception {
		UPSOnlineShipModule module = UPSOnlineShipModule.instance();
		assertNotNull("UPS module loaded", module);
		UPSAccountCreationWorkflow creation = new UPSAccountCreationWorkflow(module);
		creation.accountNumber = "A1B2C3";
		creation.address.setName(DBString.of("Grace Hopper"));
		creation.address.setCompany(DBString.of("Ship Room"));
		creation.address.setAddress1(DBString.of("1 Main St"));
		creation.address.setCity(DBString.of("Columbus"));
		creation.address.setState(DBString.of("OH"));
		creation.address.setZip(DBString.of("43215"));
		creation.address.setCountryString(DBString.of("US"));
		creation.call();
		assertNotNull("license text to accept", creation.licenseAgreementText);
		UPSAccount account = (UPSAccount) creation.call();
		assertTrue(account.isConfigured());
		assertEquals("A1B2C3", Preferences.getInstance().getModuleConfigurations(module.getDebugName()).get(0).get(UPSAccount.ACCOUNT_NUMBER));

		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(DBWeight.of(3, DBWeight.Unit.LBS));
		order.addBox(box);
		order.setId("UPS-1");
		order.setShipVia(DBString.of(UPSOnlineShipModule.SHIP_NAME));
		order.setShipType(DBString.of("UPS Ground"));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215"));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Dayton", "OH", "45402"));
		long id = OrderPeer.saveOrder(order);
		ShipHandler.shipOrders(new long[] { id });
		long deadline = System.currentTimeMillis() + 60000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).hasShipped()) {
			assertTrue("order not shipped", System.currentTimeMillis() < deadline);
			Thread.sleep(250);
		}
		OrderBox shipped = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0];
		assertTrue(shipped.getTrackingNumber().toString("").startsWith("1ZA1B2C303"));
		assertEquals(800, module.makeLabel(shipped, 203).getBufferedImage().getWidth());

		new VoidingProcess(new long[] { id }).call();
		Order voided = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(voided.hasShipped());
		assertNull(voided.getBoxes()[0].getCustom(UPSOnlineShipModule.SHIPMENT_ID));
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
