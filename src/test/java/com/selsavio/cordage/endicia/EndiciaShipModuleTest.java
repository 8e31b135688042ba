/*
 * Starts a local label server, points the module's service URL property at it and starts the
 * program. The test checks the module's submenu under Shipping, and that an account shows a zero
 * balance and has its purchase refused. It then saves an order for the module's service, sets it
 * to ship and waits until it leaves the to-ship state. The message console must report
 * insufficient postage, and the order must have no tracking number and no label to print.
 */
package com.selsavio.cordage.endicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.shipping.SetToShipTask;
import com.selsavio.ui.messageconsole.MessageConsole;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import endiciaserver.EndiciaLabelServer;

/**
 * The Endicia module against the label server's stand-in, which takes no payment: the balance is
 * read, a postage purchase is refused as unpaid, and an order shipped is refused its label for
 * want of postage.
 */
public class EndiciaShipModuleTest {

	/**
	 * Kept so the class teardown can stop the server started for this class.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// The server binds port 0, so the URL built by CarrierTestSteps.start carries whatever
		// port it got, with /LabelService appended.
		server = CarrierTestSteps.start(EndiciaLabelServer.start(0), com.selsavio.cordage.endicia.ws.EndiciaService.URL_PROPERTY, "/LabelService");
	}

	@AfterClass
	public static void stop() {
		// Stops the server with no delay for exchanges still open.
		server.stop(0);
	}

	@Test
	public void balanceUnpaidPurchaseAndNoShipmentWithoutPostage() throws Exception {
		EndiciaShipModule module = EndiciaShipModule.instance();
		assertNotNull("Endicia module loaded", module);
		final AtomicReference<String> menu = new AtomicReference<String>("");
		// Menus must be read on the SWT thread. The submenu's item names come back as one
		// comma-separated string, which stays empty if the Shipping menu or its submenu item is
		// not found.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (MenuItem shipping : MainFrame.getShell().getMenuBar().getItems())
					if ("&Shipping".equals(shipping.getText()))
						for (MenuItem item : shipping.getMenu().getItems())
							if ("Endicia".equals(item.getText()))
								menu.set(items(item.getMenu()));
			}
		});
		// Only the first two item names are fixed; any items after them are allowed.
		assertTrue(menu.get(), menu.get().startsWith("Buy Postage, Create End of Day SCAN Form"));

		EndiciaAccount account = module.createEmptyAccount();
		account.setUsername("2500001");
		account.setPassword("pass phrase");
		CarrierTestSteps.assertUnpaid(module, account, EndiciaException.class);

		// File > Ship Order: the label server refuses the label, so the order stays unshipped and
		// the refusal is told in the message console
		Order order = CarrierTestSteps.order(EndiciaShipModule.SHIP_NAME, "Priority Mail", DBWeight.of(12, DBWeight.Unit.OZ), null);
		order.setId("ENDICIA-1");
		long id = OrderPeer.saveOrder(order);
		// Test mode makes the console's last message readable as a field; the finally sets
		// dummyMode back to false even if the wait or an assertion fails.
		MessageConsole.initTestMode();
		try {
			new SetToShipTask(new long[] { id }).call();
			long deadline = System.currentTimeMillis() + 60000;
			// Polls every 250 ms for at most 60 000 ms until the order leaves the to-ship state.
			// Leaving it does not mean the order shipped; that is checked below.
			while (OrderBuffer.getInstance().getOrderByPK(id).hasToShip()) {
				assertTrue("order still to ship", System.currentTimeMillis() < deadline);
				Thread.sleep(250);
			}
			assertTrue(MessageConsole.lastMessageDisplayed,
					MessageConsole.lastMessageDisplayed.contains("could not be shipped (Insufficient postage"));
		} finally {
			MessageConsole.dummyMode = false;
		}
		Order refused = OrderBuffer.getInstance().getOrderByPK(id);
		assertFalse(refused.hasShipped());
		// An empty tracking number, read with an empty default, shows that no label was stored for
		// the box.
		assertEquals("", refused.getBoxes()[0].getTrackingNumber().toString(""));
		try {
			// Asking for a label for the refused box must throw IncompleteDataException with
			// exactly this message; any other outcome fails the test.
			module.makeLabel(refused.getBoxes()[0], 203);
			fail("a label printed that was not bought");
		} catch (IncompleteDataException e) {
			assertEquals("No Endicia label was made for this package.", e.getMessage());
		}
	}

	/**
	 * Joins item texts with ", " and no leading separator; an empty menu gives "".
	 */
	private static String items(Menu menu) {
		StringBuilder names = new StringBuilder();
		for (MenuItem item : menu.getItems())
			names.append(names.length() > 0 ? ", " : "").append(item.getText());
		return names.toString();
	}
}
