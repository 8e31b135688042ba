package com.selsavio.plugins.modules.bigcommerce;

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
import com.selsavio.plugins.modules.bigcommerce.ui.BigCommerceAccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import bigcommerceserver.BigCommerceServer;

/**
 * A BigCommerce account set up through its add-account sheet against the store's stand-in, its
 * orders awaiting fulfillment downloaded into the database and a shipment with tracking sent
 * back.
 */
public class BigCommerceStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipment() throws Exception {
		final BigCommerceServer store = new BigCommerceServer(0, "admin", "t0ken");
		trust(store.getKeyStore(), BigCommerceServer.KEY_STORE_PASSWORD);
		try {
			store.addOrder(new JSONObject().put("id", "101").put("status_id", 11).put("date_created", BigCommerceServer.date(new Date()))
					.put("currency_code", "USD").put("total_tax", "0.00").put("subtotal_ex_tax", "9.00").put("total_inc_tax", "14.00")
					.put("billing_address", new JSONObject().put("first_name", "Ada").put("last_name", "Lovelace")),
					new JSONArray().put(new JSONObject().put("id", 7).put("first_name", "Ada").put("last_name", "Lovelace")
							.put("street_1", "12 St James's Sq").put("city", "London").put("country_iso2", "GB")
							.put("shipping_method", "Flat Rate").put("cost_inc_tax", "5.00")),
					new JSONArray().put(new JSONObject().put("id", 31).put("order_address_id", 7).put("quantity", 2).put("name", "Widget")
							.put("sku", "W-1").put("base_price", "4.50").put("weight", "1.0").put("product_options", new JSONArray())
							.put("applied_discounts", new JSONArray())));
			store.addOrder(new JSONObject().put("id", "102").put("status_id", 5).put("date_created", BigCommerceServer.date(new Date())),
					new JSONArray(), new JSONArray());

			final AtomicReference<Shell> sheet = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(BigCommerceImportModule.getInstance().getAccountType(), MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells())
						if ("Add New Account".equals(shell.getText()) && !shell.isDisposed())
							sheet.set(shell);
					BigCommerceAccountCreateView view = (BigCommerceAccountCreateView) sheet.get().getChildren()[0];
					view.apiPath.setText(store.getStoreUrl());
					view.getCredentialsView().getUsername().setText("admin");
					view.getCredentialsView().getPassword().setText("t0ken");
					assertTrue("create enabled", view.getCreateButton().isEnabled());
					view.getCreateButton().notifyListeners(SWT.Selection, null);
				}
			});
			waitFor(sheet.get());
			BigCommerceAccount account = null;
			for (Account each : BigCommerceImportModule.getInstance().getAccounts())
				if (store.getStoreUrl().equals(((BigCommerceAccount) each).getStoreUrl().toString("")))
					account = (BigCommerceAccount) each;
			assertNotNull("account stored", account);
			account.setOrderStatusesToImport(DBString.of("Awaiting Fulfillment"));

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the order awaiting fulfillment", 1, ids.length);
			Order order = OrderBuffer.getInstance().getOrderByPK(ids[0]);
			assertEquals("101", order.getId());
			assertEquals("London", order.getShippingAddress().getCity().toString(""));
			assertEquals(2, order.getBoxes()[0].getItems()[0].getQuantity().intValue());

			order = OrderBuffer.getInstance().getAndLockOrder(order);
			try {
				order.getBoxes()[0].setTrackingNumber(DBString.of("1Z333"));
				order.setShipVia(DBString.of("UPS OnLine"));
				order.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
				order.setShipped(true);
				OrderPeer.saveOrder(order);
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
			((BigCommerceUpdateOrdersTask) account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(ids);
			assertEquals("Shipped", store.getOrder("101").getString("status"));
			JSONObject shipment = store.getShipments("101").getJSONObject(0);
			assertEquals("1Z333", shipment.getString("tracking_number"));
			assertEquals("7", shipment.getString("order_address_id"));
		} finally {
			store.stop();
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

}
