package com.selsavio.plugins.modules.newegg;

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

import java.util.ArrayList;
import java.util.List;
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

import neweggserver.NeweggServer;

/**
 * A Newegg seller account set up through its add-account sheet against the marketplace's
 * stand-in, its unshipped orders downloaded into the database and a shipment sent back.
 */
public class NeweggStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		final NeweggServer shop = new NeweggServer(0, "A1B2", "s3cret");
		System.setProperty("newegg.api.url", shop.getApiUrl());
		try {
			shop.addOrder(new JSONObject().put("OrderNumber", 300100).put("OrderStatus", 0).put("OrderDate", "12/01/2026 09:30:00")
					.put("ShipToFirstName", "Ada").put("ShipToLastName", "Lovelace").put("ShipToCityName", "London")
					.put("OrderItemAmount", "9.00").put("ShippingAmount", "0.00").put("OrderTotalAmount", "9.00").put("ItemInfoList", new JSONArray().put(new JSONObject().put("NeweggItemNumber", "N-1")
							.put("SellerPartNumber", "W-1").put("OrderedQty", "2").put("UnitPrice", "4.50").put("Description", "Widget"))));
			shop.addOrder(new JSONObject().put("OrderNumber", 300101).put("OrderStatus", 4).put("OrderDate", "12/01/2026 09:30:00"));

			final AtomicReference<Shell> sheet = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(NeweggImportModule.getInstance().getAccountType(), MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells())
						if ("Add New Account".equals(shell.getText()) && !shell.isDisposed())
							sheet.set(shell);
					List<Text> texts = new ArrayList<Text>();
					texts(sheet.get(), texts);
					texts.get(0).setText("A1B2");
					texts.get(1).setText("s3cret");
					Button create = (Button) find(sheet.get(), Button.class, "Add Account");
					assertTrue("create enabled", create.isEnabled());
					create.notifyListeners(SWT.Selection, null);
				}
			});
			waitFor(sheet.get());
			NeweggAccount account = null;
			for (Account each : NeweggImportModule.getInstance().getAccounts())
				if ("A1B2".equals(((NeweggAccount) each).getSellerId()))
					account = (NeweggAccount) each;
			assertNotNull("account stored", account);

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the unshipped order", 1, ids.length);
			Order order = OrderBuffer.getInstance().getOrderByPK(ids[0]);
			assertEquals("300100", order.getId());
			assertEquals("Ada", order.getShippingAddress().getNameFirst().toString(""));
			assertEquals(2, order.getBoxes()[0].getItems()[0].getQuantity().intValue());

			order = OrderBuffer.getInstance().getAndLockOrder(order);
			try {
				order.getBoxes()[0].setTrackingNumber(DBString.of("1Z555"));
				order.setShipVia(DBString.of("UPS OnLine"));
				order.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
				order.setShipped(true);
				OrderPeer.saveOrder(order);
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
			((NeweggUpdateOrdersTask) account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(ids);
			JSONObject shipped = shop.getOrder("300100");
			assertEquals(2, shipped.getInt("OrderStatus"));
			assertEquals("1Z555", shipped.getJSONArray("PackageList").getJSONObject(0).getString("TrackingNumber"));
			assertEquals("UPS", shipped.getJSONArray("PackageList").getJSONObject(0).getString("ShipCarrier"));
		} finally {
			shop.stop();
			System.clearProperty("newegg.api.url");
		}
	}

	private static void texts(Composite parent, List<Text> texts) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text)
				texts.add((Text) child);
			else if (child instanceof Composite)
				texts((Composite) child, texts);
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
