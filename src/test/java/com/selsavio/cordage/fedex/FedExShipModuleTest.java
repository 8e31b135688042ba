package com.selsavio.cordage.fedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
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

import fedexserver.FedExWebServicesServer;

/**
 * The FedEx module: an account registered with the web services (their stand-in) as its settings
 * screen does, an order shipped with a FedEx label, and the shipment deleted by a void.
 */
public class FedExShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = FedExWebServicesServer.start(0);
		System.setProperty("fedex.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/web-services");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void registerShipAndVoid() throws Exception {
		FedExShipModule module = FedExShipModule.getInstance();
		assertNotNull("FedEx module loaded", module);
		FedExAccount account = module.createEmptyAccount();
		account.setAccountNumber("510087100");
		account.getAddress().updateFrom(address("Ship Room", "1 Main St", "Columbus", "OH", "43215"));
		RegisterFedExAccountTask registration = new RegisterFedExAccountTask(account);
		registration.call();
		assertTrue(registration.isFinishedSuccessfully());
		assertTrue(account.isConfigured());

		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(DBWeight.of(3, DBWeight.Unit.LBS));
		order.addBox(box);
		order.setId("FEDEX-1");
		order.setShipVia(DBString.of(FedExShipModule.SHIP_NAME));
		order.setShipType(DBString.of("FedEx Ground"));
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
		assertEquals(12, shipped.getTrackingNumber().toString("").length());
		assertEquals(800, module.makeLabel(shipped, 203).getBufferedImage().getWidth());

		new VoidingProcess(new long[] { id }).call();
		Order voided = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(voided.hasShipped());
		assertNull(voided.getBoxes()[0].getCustom(FedExShipModule.LABEL_FILE));
	}

	private static OrderAddress address(String name, String street, String city, String state, String zip) {
		OrderAddress a = new OrderAddress();
		a.setName(DBString.of(name));
		a.setAddress1(DBString.of(street));
		a.setCity(DBString.of(city));
		a.setState(DBString.of(state));
		a.setZip(DBString.of(zip));
		a.setCountryString(DBString.of("US"));
		a.setPhone(DBString.of("6145550100"));
		return a;
	}
}
