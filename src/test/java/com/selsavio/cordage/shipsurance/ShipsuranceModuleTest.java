/*
 * Checks the shipping insurance module against a local ShipsuranceServer that the class starts on
 * a free port and points the "shipsurance.url" property at. The test validates a policy, stores
 * its number and e-mail on the module, and polls the carrier rates until they arrive. It then
 * saves two UPS orders marked for Shipsurance and insures each one. Each insurance attempt is
 * expected to end with the box's INSURANCE_STATUS custom set to the same unpaid-premium error.
 */
package com.selsavio.cordage.shipsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.shipsurance.rates.CarrierRates;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.plugins.modules.shipsurance.ws.ValidatePolicyRequest;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shipsuranceserver.ShipsuranceServer;

/**
 * Shipping insurance against the insurance service's stand-in, which takes no payment: the policy
 * is validated, its rates read, and insuring a shipped box is refused as unpaid.
 */
public class ShipsuranceModuleTest {

	/**
	 * Shared by the class: started before any test and stopped after all of them.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, so the URL below is built from the port
		// actually bound.
		server = ShipsuranceServer.start(0);
		System.setProperty("shipsurance.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api.net");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void policyRatesAndUnpaidInsurance() throws Exception {
		ShipsuranceModule module = (ShipsuranceModule) CorePluginManager.getPluginById("Shipsurance Module V1");
		assertNotNull("Shipsurance module loaded", module);
		assertTrue(new ValidatePolicyRequest().setExtPolicyId("P-1001").setPersonEmail("owner@example.com").send().isValidationOk());
		module.setPolicyNo("P-1001");
		module.setEmailId("owner@example.com");
		// The rates load in the background, so the list stays empty until they arrive; the loop
		// below asks again every 200 ms for up to 30 seconds.
		module.getShipsuranceInsurance().getRates().getRatesPerCarrierAsync();
		long deadline = System.currentTimeMillis() + 30000;
		List<CarrierRates> rates;
		while ((rates = module.getShipsuranceInsurance().getRates().getRatesPerCarrierAsync()).isEmpty()) {
			assertTrue("no rates", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		// The server's first carrier is expected to be USPS, even though the orders below ship by
		// UPS.
		assertEquals("USPS", rates.get(0).getCarrierName());

		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setTrackingNumber(DBString.of("1ZA1B2C30300000001"));
		box.setDeclaredValue(DBMoney.of("150.00"));
		// This custom marks the box for Shipsurance, which is what makes insureOrders act on it.
		box.setCustom(CoreOrderBoxService.INSURANCE_TYPE_CUSTOM_NAME, "Shipsurance");
		order.addBox(box);
		order.setId("INS-1");
		order.setShipVia(DBString.of("UPS"));
		// The id returned by saveOrder is the key used to read the order back from OrderBuffer
		// after insuring.
		long id = OrderPeer.saveOrder(order);
		module.getShipsuranceInsurance().insureOrders(new long[] { id }, false);
		// The outcome is not returned by insureOrders; it is written to the first box's
		// INSURANCE_STATUS custom.
		String status = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getCustom(ShipsuranceOrderBox.INSURANCE_STATUS);
		assertEquals("Error: The premium of $0.90 was not paid: this service takes no payment.", status);

		// insured for the subtotal of 150.00, not the total with the tax of 100.00
		order = new Order();
		box = new OrderBox();
		box.setTrackingNumber(DBString.of("1ZA1B2C30300000002"));
		box.setCustom(CoreOrderBoxService.INSURANCE_TYPE_CUSTOM_NAME, "Shipsurance");
		order.addBox(box);
		order.setId("INS-2");
		order.setShipVia(DBString.of("UPS"));
		// This order's only insurable amount comes from the order totals, since its box has no
		// declared value.
		order.setSubTotal(DBMoney.of("150.00"));
		order.setTax(DBMoney.of("100.00"));
		id = OrderPeer.saveOrder(order);
		// The flag lives on the shared module, so the finally block turns it off again even when
		// insuring throws.
		module.getShipsuranceInsurance().setIncludeSubtotalAsInsuranceValue(true);
		try {
			module.getShipsuranceInsurance().insureOrders(new long[] { id }, false);
		} finally {
			module.getShipsuranceInsurance().setIncludeSubtotalAsInsuranceValue(false);
		}
		status = OrderBuffer.getInstance().getOrderByPK(id).getBoxes()[0].getCustom(ShipsuranceOrderBox.INSURANCE_STATUS);
		// The premium equals the first order's, whose declared value was also 150.00.
		assertEquals("Error: The premium of $0.90 was not paid: this service takes no payment.", status);
	}
}
