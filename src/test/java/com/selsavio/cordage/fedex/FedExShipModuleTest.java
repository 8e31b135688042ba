/*
 * Registers a FedEx account through the add-account sheet, ships two orders and voids the first,
 * then prints the voided order to PDF and reads its text. The server started before the test
 * receives every request the module makes. Each shipped order's key goes into ids, so the void and
 * the later checks can find it. The two orders weigh 2 and 3 lbs, so the weight printed on the
 * form shows which order it is.
 */
package com.selsavio.cordage.fedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountWithAddressCreateView;

import com.selsavio.ui.PDFSaver;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fedexserver.FedExWebServicesServer;

/**
 * The FedEx module: an account registered with the web services (their stand-in) through the
 * add-account sheet, two orders shipped with FedEx labels, and one shipment deleted by a void; the
 * voided order's form gives its weight.
 */
public class FedExShipModuleTest {

	/**
	 * Each test gets a fresh empty folder, so listFiles()[0] below can only be the PDF the saver
	 * wrote.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The server is started on port 0. CarrierTestSteps.start also receives the property key
		// fedex.url and the service path, and the server it returns is the one stopped after the
		// tests.
		server = CarrierTestSteps.start(FedExWebServicesServer.start(0), "fedex.url", "/web-services");
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void registerShipTwoAndVoidOne() throws Exception {
		FedExShipModule module = FedExShipModule.getInstance();
		assertNotNull("FedEx module loaded", module);
		// The callback fills the sheet that addAccount shows. The cast only holds if the module's
		// account sheet is an AccountWithAddressCreateView.
		FedExAccount account = StoreTestSteps.addAccount(module, FedExAccount.class, new StoreTestSteps.Sheet() {
			public void fill(AccountCreateView view) {
				AccountWithAddressCreateView sheet = (AccountWithAddressCreateView) view;
				OrderAddress address = CarrierTestSteps.address("Grace Hopper", "1 Main St", "Columbus", "OH", "43215", "6145550100");
				address.setCompany(DBString.of("Ship Room"));
				address.setEmail(DBString.of("ship@example.com"));
				address.setCountryString(DBString.of("United States"));
				sheet.address.setAddress(address);
				sheet.accountNumber.setText("510087100");
			}
		});
		assertTrue(account.isConfigured());

		// ids[0] is the 2 lb order that is voided later, and ids[1] is the 3 lb order that stays
		// shipped.
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			// The weight is 2 + i, so i = 0 gives 2 lbs and i = 1 gives 3 lbs.
			Order order = CarrierTestSteps.order(FedExShipModule.SHIP_NAME, "FedEx Ground", DBWeight.of(2 + i, DBWeight.Unit.LBS), "6145550100");
			order.setId("FEDEX-" + (i + 1));
			ids[i] = CarrierTestSteps.ship(order);
			// The box is read back from OrderBuffer by key, so the checks see the stored shipment
			// and not the local order object.
			OrderBox shipped = OrderBuffer.getInstance().getOrderByPK(ids[i]).getBoxes()[0];
			assertEquals(12, shipped.getTrackingNumber().toString("").length());
			// The label is rendered with the argument 203 and must come out 800 pixels wide.
			assertEquals(800, module.makeLabel(shipped, 203).getBufferedImage().getWidth());
		}

		CarrierTestSteps.voidShipment(ids[0], FedExShipModule.LABEL_FILE);
		// Voiding the first shipment must leave the second order shipped.
		assertTrue(OrderBuffer.getInstance().getOrderByPK(ids[1]).hasShipped());

		// the voided order, without its label, saved as PDF: the form gives its weight in the
		// settings' unit
		new PDFSaver(folder.getRoot(), new long[] { ids[0] }).call();
		String text = new PdfTextExtractor(new PdfReader(folder.getRoot().listFiles()[0].getPath())).getTextFromPage(1);
		// "2.00 lbs" is the first order's 2 lb weight. The extracted text is the failure message,
		// so a mismatch shows what the form held.
		assertTrue(text, text.contains("WEIGHT: 2.00 lbs"));
	}
}
