package com.selsavio.plugins.modules.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mashape.unirest.http.options.Options;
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
import com.selsavio.util.gui.SHintText;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import shopifyserver.ShopifyServer;

/**
 * A Shopify account set up through its add-account sheet against the shop's stand-in, its paid
 * orders downloaded into the database and a fulfillment with tracking sent back.
 */
public class ShopifyStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndFulfillment() throws Exception {
		final ShopifyServer shop = new ShopifyServer(0, "apikey", "secret");
		trust(shop.getKeyStore(), ShopifyServer.KEY_STORE_PASSWORD);
		try {
			String now = new DateTime().toString("yyyy-MM-dd'T'HH:mm:ss");
			shop.addOrder(new JSONObject().put("id", "4501").put("order_number", 1045).put("created_at", now)
					.put("financial_status", "paid").put("total_price", "12.00").put("subtotal_price", "12.00").put("total_tax", "0.00")
					.put("shipping_address", new JSONObject().put("first_name", "Ada").put("last_name", "Lovelace").put("city", "London").put("country_code", "GB"))
					.put("shipping_lines", new JSONArray().put(new JSONObject().put("code", "Standard").put("title", "Standard Shipping").put("price", "5.00")))
					.put("line_items", new JSONArray().put(new JSONObject().put("id", "1").put("quantity", "3").put("name", "Widget").put("sku", "W-1").put("price", "4.00").put("grams", "100"))));
			shop.addOrder(new JSONObject().put("id", "4502").put("order_number", 1046).put("created_at", now).put("financial_status", "refunded"));

			final AtomicReference<Shell> sheet = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(ShopifyImportModule.getInstance().getAccountType(), MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells())
						if ("Add New Account".equals(shell.getText()) && !shell.isDisposed())
							sheet.set(shell);
					List<Control> texts = new ArrayList<Control>();
					Button create = find(sheet.get(), texts);
					((SHintText) texts.get(0)).setText(shop.getStoreUrl());
					((Text) texts.get(1)).setText("apikey");
					((Text) texts.get(2)).setText("secret");
					assertTrue("create enabled", create.isEnabled());
					create.notifyListeners(SWT.Selection, null);
				}
			});
			waitFor(sheet.get());
			ShopifyAccount account = null;
			for (Account each : ShopifyImportModule.getInstance().getAccounts())
				if (shop.getStoreUrl().equals(((ShopifyAccount) each).getStoreUrl()))
					account = (ShopifyAccount) each;
			assertNotNull("account stored", account);
			assertEquals("apikey", account.getAPIKey());

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the paid order", 1, ids.length);
			Order order = OrderBuffer.getInstance().getOrderByPK(ids[0]);
			assertEquals("4501", order.getId());
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));
			assertEquals(3, order.getBoxes()[0].getItems()[0].getQuantity().intValue());

			order = OrderBuffer.getInstance().getAndLockOrder(order);
			try {
				order.getBoxes()[0].setTrackingNumber(DBString.of("1Z777"));
				order.setShipVia(DBString.of("UPS OnLine"));
				order.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
				order.setShipped(true);
				OrderPeer.saveOrder(order);
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
			((ShopifyUpdateOrdersTask) account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(ids);
			JSONObject fulfilled = shop.getOrder("4501");
			assertEquals("fulfilled", fulfilled.getString("fulfillment_status"));
			assertEquals("1Z777", fulfilled.getJSONArray("fulfillments").getJSONObject(0).getString("tracking_number"));
			assertEquals("UPS", fulfilled.getJSONArray("fulfillments").getJSONObject(0).getString("tracking_company"));
		} finally {
			shop.stop();
			SSLContext.setDefault(defaultContext);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			Options.refresh();
		}
	}

	private static SSLContext defaultContext;

	/** Makes the program's HTTP clients trust the stand-in's certificate (only) until the end. */
	private static void trust(File keyStore, String password) throws Exception {
		defaultContext = SSLContext.getDefault();
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", password);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		Options.refresh();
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

	/** Gathers the sheet's text fields in order; gives its Add Account button. */
	private static Button find(Composite parent, List<Control> texts) {
		Button create = null;
		for (Control child : parent.getChildren()) {
			if (child instanceof Text || child instanceof SHintText)
				texts.add(child);
			else if (child instanceof Button && "Add Account".equals(((Button) child).getText()))
				create = (Button) child;
			else if (child instanceof Composite) {
				Button found = find((Composite) child, texts);
				if (found != null)
					create = found;
			}
		}
		return create;
	}
}
