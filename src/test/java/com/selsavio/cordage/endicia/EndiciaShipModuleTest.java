package com.selsavio.cordage.endicia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.util.dbtypes.DBWeight;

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
 * read, a postage purchase is refused as unpaid, and a label is refused for want of postage.
 */
public class EndiciaShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = CarrierTestSteps.start(EndiciaLabelServer.start(0), com.selsavio.cordage.endicia.ws.EndiciaService.URL_PROPERTY, "/LabelService");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void balanceUnpaidPurchaseAndNoLabelWithoutPostage() throws Exception {
		EndiciaShipModule module = EndiciaShipModule.instance();
		assertNotNull("Endicia module loaded", module);
		final AtomicReference<String> menu = new AtomicReference<String>("");
		SwtThread.syncExec(new Runnable() {
			public void run() {
				for (MenuItem shipping : MainFrame.getShell().getMenuBar().getItems())
					if ("&Shipping".equals(shipping.getText()))
						for (MenuItem item : shipping.getMenu().getItems())
							if ("Endicia".equals(item.getText()))
								menu.set(items(item.getMenu()));
			}
		});
		assertTrue(menu.get(), menu.get().startsWith("Buy Postage, Create End of Day SCAN Form"));

		EndiciaAccount account = module.createEmptyAccount();
		account.setUsername("2500001");
		account.setPassword("pass phrase");
		CarrierTestSteps.assertUnpaid(module, account, EndiciaException.class);

		Order order = CarrierTestSteps.order(EndiciaShipModule.SHIP_NAME, "Priority Mail", DBWeight.of(12, DBWeight.Unit.OZ), null);
		try {
			module.makeLabel(order.getBoxes()[0], 203);
			fail("a label without postage");
		} catch (IncompleteDataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Insufficient postage"));
		}
	}

	private static String items(Menu menu) {
		StringBuilder names = new StringBuilder();
		for (MenuItem item : menu.getItems())
			names.append(names.length() > 0 ? ", " : "").append(item.getText());
		return names.toString();
	}
}
