package com.selsavio.cordage.fedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;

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
		server = CarrierTestSteps.start(FedExWebServicesServer.start(0), "fedex.url", "/web-services");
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
		account.getAddress().updateFrom(CarrierTestSteps.address("Ship Room", "1 Main St", "Columbus", "OH", "43215", "6145550100"));
		RegisterFedExAccountTask registration = new RegisterFedExAccountTask(account);
		registration.call();
		assertTrue(registration.isFinishedSuccessfully());
		assertTrue(account.isConfigured());

		Order order = CarrierTestSteps.order(FedExShipModule.SHIP_NAME, "FedEx Ground", DBWeight.of(3, DBWeight.Unit.LBS), "6145550100");
		order.setId("FEDEX-1");
		long id = CarrierTestSteps.ship(order);
		OrderBox shipped = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0];
		assertEquals(12, shipped.getTrackingNumber().toString("").length());
		assertEquals(800, module.makeLabel(shipped, 203).getBufferedImage().getWidth());

		CarrierTestSteps.voidShipment(id, FedExShipModule.LABEL_FILE);
	}
}
