package com.selsavio.plugins.modules.woocommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.model.OrderPeer;
import com.selsavio.registration.accounts.AccountTypeViewController;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import woocommerceserver.WooCommerceServer;

/**
 * A WooCommerce account set up through its add-account sheet against the shop's stand-in, its
 * orders downloaded into the database and a shipment sent back.
 */
public class WooCommerceStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		final WooCommerceServer shop = new WooCommerceServer(0, "k3y");
		try {
			shop.addOrder(new JSONObject().put("id", "501").put("status", "pending").put("date", WooCommerceServer.date(new Date()))
					.put("_shipping_first_name", "Ada").put("_shipping_last_name", "Lovelace").put("_shipping_city", "London")
					.put("_order_total", "9.00").put("items", new JSONArray().put(new JSONObject().put("item_type", "line_item")
							.put("item_name", "Widget").put("_qty", "2").put("_sku", "W-1").put("_price", "4.50"))));
			shop.addOrder(new JSONObject().put("id", "502").put("status", "completed").put("date", WooCommerceServer.date(new Date())));

			final AtomicReference<Shell> sheet = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(WooCommerceImportModule.getInstance().getAccountType(), MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells())
						if ("Add New Account".equals(shell.getText()) && !shell.isDisposed())
							sheet.set(shell);
					find(sheet.get(), Text.class).setText(shop.getPluginUrl());
					Button create = (Button) find(sheet.get(), Button.class, "Add Account");
					assertTrue("create enabled", create.isEnabled());
					create.notifyListeners(SWT.Selection, null);
				}
			});
			waitFor(sheet.get());
			WooCommerceAccount account = null;
			for (Account each : WooCommerceImportModule.getInstance().getAccounts())
				if (shop.getPluginUrl().equals(((WooCommerceAccount) each).getPluginUrl()))
					account = (WooCommerceAccount) each;
			assertNotNull("account stored", account);
			assertTrue(account.isConfigured());

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the pending order", 1, ids.length);
			Order order = OrderBuffer.getInstance().getOrderByPK(ids[0]);
			assertEquals("501", order.getId());
			assertEquals("Ada", order.getShippingAddress().getNameFirst().toString(""));
			assertEquals(2, order.getBoxes()[0].getItems()[0].getQuantity().intValue());

			order = OrderBuffer.getInstance().getAndLockOrder(order);
			try {
				order.getBoxes()[0].setTrackingNumber(DBString.of("1Z999"));
				order.setShipVia(DBString.of("UPS OnLine"));
				order.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
				order.setShipped(true);
				OrderPeer.saveOrder(order);
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
			((WooCommerceUpdateOrdersTask) account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(ids);
			JSONObject shipped = shop.getOrder("501");
			assertEquals("completed", shipped.getString("status"));
			assertEquals("1Z999", shipped.getJSONObject("shipment").getString("tracking_number"));
			assertEquals("ups", shipped.getJSONObject("shipment").getString("provider"));
		} finally {
			shop.stop();
		}
	}

	private static void waitFor(final Shell sheet) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		final boolean[] open = { true };
		while (open[0]) {
			assertTrue("the add-account sheet stays open", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					open[0] = !sheet.isDisposed();
				}
			});
		}
	}

	private static Control find(Composite parent, Class<?> type, String... text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text.length == 0 || text[0].equals(((Button) child).getText())))
				return child;
			if (child instanceof Composite) {
				Control found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static <T> T find(Composite parent, Class<T> type) {
		return type.cast(find(parent, (Class<?>) type, new String[0]));
	}
}
