package com.selsavio.cordage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.voiding.VoidingProcess;

import com.sun.net.httpserver.HttpServer;

import org.jetbrains.annotations.Nullable;

/**
 * Steps the carrier module tests share: the program started against a carrier's stand-in, an
 * order from the ship room in Columbus to Dayton, shipping it, voiding it, and a postage account
 * the carrier's stand-in holds unpaid.
 */
public final class CarrierTestSteps {

	/**
	 * Static steps only; never instantiated.
	 */
	private CarrierTestSteps() {
	}

	/** Points the program at the stand-in through the property, then starts it behind the licence check. */
	public static HttpServer start(HttpServer server, String property, String path) throws Exception {
		// Taken from the running server, so one bound to port 0 works; set before the start so the
		// program finds it when it starts.
		System.setProperty(property, "http://127.0.0.1:" + server.getAddress().getPort() + path);
		BehindLicenceCheck.start();
		return server;
	}

	public static OrderAddress address(String name, String street, String city, String state, String zip, @Nullable String phone) {
		OrderAddress a = new OrderAddress();
		a.setName(DBString.of(name));
		a.setAddress1(DBString.of(street));
		a.setCity(DBString.of(city));
		a.setState(DBString.of(state));
		a.setZip(DBString.of(zip));
		// Country is always US; the phone is left unset when null.
		a.setCountryString(DBString.of("US"));
		if (phone != null)
			a.setPhone(DBString.of(phone));
		return a;
	}

	/** An order of one box sent by the carrier's service from the ship room to Ada Lovelace. */
	public static Order order(String shipVia, String shipType, DBWeight weight, @Nullable String phone) {
		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(weight);
		order.addBox(box);
		order.setShipVia(DBString.of(shipVia));
		order.setShipType(DBString.of(shipType));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215", phone));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Dayton", "OH", "45402", phone));
		return order;
	}

	/** Saves and ships the order as Ship does; gives its key once it has shipped. */
	public static long ship(Order order) throws Exception {
		// Saved first, so the order has a key to ship by.
		long id = OrderPeer.saveOrder(order);
		ShipHandler.shipOrders(new long[] { id });
		// Shipping finishes later than the call; polled every 250 ms for up to 60 s.
		long deadline = System.currentTimeMillis() + 60000;
		while (!OrderBuffer.getInstance().getOrderByPK(id).hasShipped()) {
			assertTrue("order not shipped", System.currentTimeMillis() < deadline);
			Thread.sleep(250);
		}
		return id;
	}

	/** Voids the shipped order as Void does and checks it unshipped, its box without the custom value. */
	public static void voidShipment(long id, String custom) throws Exception {
		new VoidingProcess(new long[] { id }).call();
		Order voided = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(voided.hasShipped());
		// Only the first box is checked; the orders built here have one box.
		assertNull(voided.getBoxes()[0].getCustom(custom));
	}

	/**
	 * Checks a postage account at the carrier's stand-in, which takes no payment: a balance of
	 * nothing, and a postage purchase refused as unpaid with the exception.
	 */
	public static void assertUnpaid(ShippingModule module, ShipperPostageAccount account, Class<? extends Exception> type) throws Exception {
		// The amount string must be exactly "0.00".
		assertEquals("0.00", module.getPostageBalance(account).getAmountString());
		try {
			module.purchasePostage(account, DBMoney.of("25.00"));
			fail("a purchase went through");
		} catch (Exception e) {
			// fail throws an AssertionError, which this catch does not take; an exception of
			// another type is rethrown unchanged, and one of the type must say "not paid".
			if (!type.isInstance(e))
				throw e;
			assertTrue(e.getMessage(), e.getMessage().contains("not paid"));
		}
	}
}
