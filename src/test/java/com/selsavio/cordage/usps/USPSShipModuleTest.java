/*
 * Drives the USPS module through its screens: it adds an account, names it in the settings view
 * and opens the Settings page from the Shipping menu. It then ships a 20 oz order and checks the
 * tracking number, the label file and the rendered label. The server's URL and user id go into
 * system properties before the program starts. The widget work runs on the SWT thread, while
 * shipping runs in the background and is polled for.
 */
package com.selsavio.cordage.usps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.ui.PageComposite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uspsserver.UspsWebToolsServer;

/**
 * The USPS module: its account made and named through its screens, its menu, and an order shipped
 * with a label from the USPS web tools (their stand-in).
 */
public class USPSShipModuleTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from getAddress() for
		// the URL.
		server = UspsWebToolsServer.start(0);
		System.setProperty("usps.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ShippingAPI.dll");
		System.setProperty("usps.userId", "TESTUSER");
		BehindLicenceCheck.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void accountMenuAndALabelFromTheWebTools() throws Exception {
		final USPSShipModule module = USPSShipModule.findInstance();
		assertNotNull("USPS module loaded", module);
		final AtomicReference<String> seen = new AtomicReference<String>();
		// Widget work must run on the SWT thread; the one result it produces is passed back
		// through the AtomicReference.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				((AccountCreateController<?, ?>) module.getAccountType().getAccountCreateController()).addNewAccount();
				// The account just added is expected to be the module's active account.
				USPSAccount account = (USPSAccount) module.getActiveAccount();
				Shell shell = new Shell(MainFrame.getShell());
				// The settings view is built in a throwaway shell, and every Text directly under
				// it gets the name. No save is called; the check after syncExec shows that setting
				// the text alone stores the name.
				Composite view = ((AccountSettingsController<?>) module.getAccountType().getAccountSettingsController(account)).createView(shell);
				for (Control c : view.getChildren())
					if (c instanceof Text)
						((Text) c).setText("Back Office USPS");
				shell.dispose();
				// Follows Shipping, then USPS, then Settings by the exact item texts, with "&"
				// marking the mnemonic. item() throws when a level is missing.
				MenuItem settings = item(item(item(MainFrame.getShell().getMenuBar(), "&Shipping").getMenu(), "USPS").getMenu(), "Settings");
				settings.notifyListeners(SWT.Selection, null);
				// Joins the item text and whether the accounts settings page is now showing, so
				// one assertion checks both.
				seen.set(settings.getText() + " " + (PageComposite.getPage() == PageComposite.Page.SETTINGS_ACCOUNTS));
			}
		});
		assertEquals("Settings true", seen.get());
		assertEquals("Back Office USPS", Preferences.getInstance().getModuleConfigurations(module.getDebugName()).get(0).get("ACCOUNT_NAME"));

		// the postage warning answered "ship it, don't ask again", as the user can
		module.setSetting(CoreUspsWarningForPostageShipments.SHIP_IT_SAVED, "true");
		// Marks the postage warning dialog's "don't ask again" option, together with the module
		// setting above.
		Preferences.getInstance().setDialogOption("com.selsavio.plugins.modules.uspsapi.UspsWarningForPostageShipments.Dialog", true);
		Order order = new Order();
		OrderBox box = new OrderBox();
		box.setWeight(DBWeight.of(20, DBWeight.Unit.OZ));
		order.addBox(box);
		order.setId("USPS-1");
		order.setShipVia(DBString.of(USPSShipModule.SHIP_NAME));
		order.setShipType(DBString.of("Priority Mail"));
		order.setFromAddress(address("Ship Room", "1 Main St", "Columbus", "OH", "43215"));
		order.setShippingAddress(address("Ada Lovelace", "12 Elm St", "Dayton", "OH", "45402"));
		final long id = OrderPeer.saveOrder(order);
		// Shipping is not waited for here, so the loop below polls.
		ShipHandler.shipOrders(new long[] { id });

		// The order is read again every 250 ms, for up to 60 s, until it shows as shipped.
		long deadline = System.currentTimeMillis() + 60000;
		Order shipped = OrderBuffer.getInstance().getOrderByPK(id);
		while (!shipped.hasShipped()) {
			assertTrue("order not shipped", System.currentTimeMillis() < deadline);
			Thread.sleep(250);
			shipped = OrderBuffer.getInstance().getOrderByPK(id);
		}
		OrderBox label = shipped.getBoxes()[0];
		assertTrue(label.getTrackingNumber().toString("").startsWith("9405"));
		// The label file's path is stored on the box under LABEL_FILE; ImageIO.read returns null
		// for a file it cannot read as an image.
		assertNotNull(ImageIO.read(new File(label.getCustom(USPSShipModule.LABEL_FILE))));
		// Integer division accepts any width from 800 to 1599 pixels.
		assertEquals(1, module.makeLabel(label, 203).getBufferedImage().getWidth() / 800);
	}

	/**
	 * Builds an address with only name, street, city, state and zip, and country "US".
	 */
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

	/**
	 * Matches the exact item text, including any "&" mnemonic, and fails the test when no item has
	 * it.
	 */
	private static MenuItem item(Menu menu, String text) {
		for (MenuItem item : menu.getItems())
			if (text.equals(item.getText()))
				return item;
		throw new AssertionError("no menu item " + text);
	}
}
