package com.selsavio.plugins.modules.apc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.shipping.ShipHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The APC module, which makes its labels itself: an account number set, an order abroad shipped
 * through the ship queue with an APC tracking number, and its label drawn.
 */
public class ApcShipModuleTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void shipsAnOrderAbroadWithItsOwnLabel() throws Exception {
		ApcShipModule module = null;
		// If more than one APC module is registered, the last one wins.
		for (ShippingModule sm : CorePluginManager.getShippingModules())
			if (sm instanceof ApcShipModule)
				module = (ApcShipModule) sm;
		assertNotNull("APC module loaded", module);
		// An account is created before the account number is set.
		module.createEmptyAccount();
		module.setAccountNumber("APC12");

		Order order = new Order();
		OrderBox box = new OrderBox();
		// Weight and declared value are given because the shipment goes abroad.
		box.setWeight(DBWeight.of(2, DBWeight.Unit.LBS));
		box.setDeclaredValue(DBMoney.of("40.00"));
		order.addBox(box);
		order.setId("APC-1");
		order.setCustom("CONTENT_TYPE", "Merchandise");
		order.setShipVia(DBString.of(module.getShipName()));
		order.setShipType(DBString.of(ApcShipType.PRIORITY_DDU.getName().toString()));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215", "US"));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Toronto", "ON", "M5V 2T6", "CA"));
		long id = OrderPeer.saveOrder(order);
		// Shipping runs on its own, so the test polls every 250 ms for up to 60 s until the order
		// shows as shipped.
		ShipHandler.shipOrders(new long[] { id });
		long deadline = System.currentTimeMillis() + 60000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).hasShipped()) {
			assertTrue("order not shipped", System.currentTimeMillis() < deadline);
			Thread.sleep(250);
		}
		OrderBox shipped = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0];
		// The message shows the tracking number, or "" when there is none.
		assertTrue(shipped.getTrackingNumber().toString(""), shipped.getTrackingNumber().isNotEmpty());
		assertTrue(module.makeLabel(shipped, 203).getBufferedImage().getWidth() > 0);
	}

	private static OrderAddress address(String name, String street, String city, String state, String zip, String country) {
		OrderAddress a = new OrderAddress();
		a.setName(DBString.of(name));
		a.setAddress1(DBString.of(street));
		a.setCity(DBString.of(city));
		a.setState(DBString.of(state));
		a.setZip(DBString.of(zip));
		a.setCountryString(DBString.of(country));
		return a;
	}
}
