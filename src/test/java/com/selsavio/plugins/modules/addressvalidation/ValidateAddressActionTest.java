package com.selsavio.plugins.modules.addressvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.PluginManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stampsserver.StampsSoapServer;

/**
 * Address validation of an order through the Stamps.com address cleansing of the web service's
 * stand-in: the shipping address is corrected in place, the from address, which is not updated,
 * is kept for review.
 */
public class ValidateAddressActionTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS pick a free port. The real port is read back below.
		server = StampsSoapServer.start(0);
		// Both properties are set before the program starts, so they are in place whenever it
		// reads them.
		System.setProperty("stamps.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/swsim/swsimv50.asmx");
		System.setProperty("stamps.integrationId", "INTEGRATION-ID");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		// Stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}

	@Test
	public void shippingAddressCorrectedFromAddressKeptForReview() throws Exception {
		AddressValidationModule module = null;
		for (Plugin plugin : PluginManager.getAllPlugins())
			if (plugin instanceof AddressValidationModule)
				module = (AddressValidationModule) plugin;
		assertNotNull("Address Validation module loaded", module);
		// The account is made and configured in memory, which is enough for canPerform to hold.
		StampsAccount account = ((StampsShipModule) module.getStampsShipModule()).createEmptyAccount();
		account.setUsername("shipper");
		account.setPassword("secret");
		account.setConfigured(true);
		assertTrue(module.getValidateAddressAction().canPerform());

		Order order = new Order();
		order.setId("AV-1");
		order.setShipVia(DBString.of(StampsShipModule.SHIP_NAME));
		// Lowercase text and a doubled space, so the cleansed form visibly differs.
		order.setFromAddress(address("Ship Room", "1 main  st", "columbus", "oh", "43215"));
		// The leading space and the nine-digit zip come back as "12 ELM ST" and "45402-1234".
		order.setShippingAddress(address("Ada Lovelace", " 12  elm st", "dayton", "oh", "454021234"));
		long id = OrderPeer.saveOrder(order);

		// False because the from address waits for review instead of being applied.
		assertFalse("from address to review", module.getValidateAddressAction().performNow(OrderBuffer.getInstance().getOrderByPK(id)));
		Order validated = OrderBuffer.getInstance().getOrderByPK(id);
		OrderAddress to = validated.getShippingAddress();
		assertEquals("12 ELM ST|DAYTON|OH|45402-1234", to.getAddress1() + "|" + to.getCity() + "|" + to.getState() + "|" + to.getZip());
		assertTrue(to.getValidated().isTrue());
		// The stored from address keeps its doubled space. Only the pending copy is cleansed.
		assertEquals("1 main  st", validated.getFromAddress().getAddress1().toString());
		OrderAddress pending = validated.getPendingFromAddressForReview();
		assertNotNull(pending);
		assertEquals("1 MAIN ST|COLUMBUS|OH", pending.getAddress1() + "|" + pending.getCity() + "|" + pending.getState());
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
