package com.selsavio.plugins.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mashape.unirest.http.options.Options;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.importing.ImportSelectedOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.model.OrderPeer;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;
import com.selsavio.registration.accounts.StoreAccount;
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

/**
 * Steps the store module tests share: an account added through its add-account sheet, the new
 * orders downloaded, an order shipped with tracking and sent back to the store, and the JVM
 * trust store pointed at an HTTPS stand-in's certificate.
 */
public final class StoreTestSteps {

	/** Fills in the add-account sheet's view; runs on the SWT thread. */
	public interface Sheet {
		/**
		 * Called inside syncExec, on the SWT thread.
		 */
		void fill(AccountCreateView view);
	}

	/**
	 * The default context from before trust(). It is null until then, and untrust() puts it back,
	 * so untrust() must follow a trust().
	 */
	private static SSLContext defaultContext;

	private StoreTestSteps() {
	}

	/**
	 * Opens the module's add-account sheet, fills it in, presses Add Account, waits for the sheet
	 * to close and gives the one account that came of it.
	 */
	public static <T extends Account> T addAccount(Plugin module, Class<T> type, final Sheet sheet) throws InterruptedException {
		final Plugin plugin = module;
		// A copy of the accounts taken before the sheet opens. Removing it from the list
		// afterwards leaves only the account the sheet made.
		final List<Account> before = new ArrayList<Account>(module.getAccounts());
		final AtomicReference<Shell> shell = new AtomicReference<Shell>();
		// A one-element array, so the anonymous Runnable can write the result.
		final boolean[] enabled = { false };
		SwtThread.syncExec(new Runnable() {
			public void run() {
				AccountTypeViewController.openCreateAccountDialog(plugin.getAccountType(), MainFrame.getShell());
				// If several sheets are open, the last one listed is used.
				for (Shell each : MainFrame.getShell().getShells())
					if ("Add New Account".equals(each.getText()) && !each.isDisposed())
						shell.set(each);
				AccountCreateView view = (AccountCreateView) shell.get().getChildren()[0];
				sheet.fill(view);
				enabled[0] = view.getCreateButton().isEnabled();
				// The button is only pressed when enabled; otherwise the assertion below fails
				// with "create enabled".
				if (enabled[0])
					view.getCreateButton().notifyListeners(SWT.Selection, null);
			}
		});
		assertNotNull("the add-account sheet", shell.get());
		assertTrue("create enabled", enabled[0]);
		// The wait happens on the test thread, so the SWT thread stays free to close the sheet.
		waitFor(shell.get());
		List<Account> added = new ArrayList<Account>(module.getAccounts());
		added.removeAll(before);
		assertEquals("account stored", 1, added.size());
		// The cast fails if the new account is not of the expected class.
		return type.cast(added.get(0));
	}

	/** The sheet's text fields in order, hint texts included. */
	public static List<Control> texts(Composite parent) {
		List<Control> texts = new ArrayList<Control>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Text || child instanceof SHintText)
				texts.add(child);
			else if (child instanceof Composite)
				texts.addAll(texts((Composite) child));
		}
		return texts;
	}

	/** Downloads the account's new orders as Get New Orders does; gives the one order's key. */
	public static long download(StoreAccount account, String which) throws Exception {
		GetNewOrdersTask download = new GetNewOrdersTask(account, null);
		download.call();
		long[] ids = download.getIds();
		// The message names which download found a count other than one.
		assertEquals(which, 1, ids.length);
		return ids[0];
	}

	/** The downloaded order, checked for its store id and the quantity of its first item. */
	public static Order order(long key, String id, int quantity) {
		Order order = OrderBuffer.getInstance().getOrderByPK(key);
		assertEquals(id, order.getId());
		// Only the first item of the first box is checked.
		assertEquals(quantity, order.getBoxes()[0].getItems()[0].getQuantity().intValue());
		return order;
	}

	/** Ships the order by UPS with the tracking number and sends the shipment to the store. */
	public static void shipAndSend(StoreAccount account, Class<? extends UpdateOrdersTask> task, long key, String tracking) throws Exception {
		ship(key, tracking);
		// The cast makes the test fail unless the account builds the expected task class. Only
		// this order's key is sent.
		task.cast(account.createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED)).sendUpdateRequests(new long[] { key });
	}

	/**
	 * Imports the downloaded order from the import browser, ships it by UPS with the tracking
	 * number and sends it to the store as Update Orders, All Shipped does.
	 */
	public static void importShipAndUpdateAll(StoreAccount account, long key, String tracking) throws Exception {
		ImportSelectedOrdersTask importSelected = new ImportSelectedOrdersTask(account, new long[] { key });
		// Turned off so the import raises no overwrite question.
		importSelected.askOverwrite = false;
		importSelected.call();
		ship(key, tracking);
		account.createUpdateOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED).call();
	}

	/** Ships the order by UPS with the tracking number. */
	public static void ship(long key, String tracking) throws Exception {
		// The order is locked while it changes. The finally block releases the lock even when
		// saving fails.
		Order order = OrderBuffer.getInstance().getAndLockOrder(OrderBuffer.getInstance().getOrderByPK(key));
		try {
			order.getBoxes()[0].setTrackingNumber(DBString.of(tracking));
			order.setShipVia(DBString.of("UPS OnLine"));
			// Ship time is in whole seconds: for example, 1700000000123 ms becomes 1700000000.
			order.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));
			order.setShipped(true);
			OrderPeer.saveOrder(order);
		} finally {
			OrderBuffer.getInstance().releaseOrderLock(order);
		}
	}

	/** Makes the program's HTTP clients trust the stand-in's certificate (only) until {@link #untrust()}. */
	public static void trust(File keyStore, String password) throws Exception {
		// Taken before setDefault below replaces it.
		defaultContext = SSLContext.getDefault();
		// For clients that build their own context from the system properties. The type matches
		// the PKCS12 store loaded below.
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
		// No key managers, so no client certificate is sent. Trust comes only from this key store,
		// so the JVM's usual authorities are no longer trusted.
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		// Rebuilds Unirest's clients so they use the new default context.
		Options.refresh();
	}

	/** Gives the HTTP clients back the JVM's own trust. */
	public static void untrust() {
		SSLContext.setDefault(defaultContext);
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		Options.refresh();
	}

	private static void waitFor(final Shell sheet) throws InterruptedException {
		// Up to 30 s, checked every 200 ms, which is about 150 checks.
		long deadline = System.currentTimeMillis() + 30000;
		final boolean[] open = { true };
		while (open[0]) {
			assertTrue("the add-account sheet stays open", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// isDisposed is read on the SWT thread.
					open[0] = !sheet.isDisposed();
				}
			});
		}
	}
}
