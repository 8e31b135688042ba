/*
 * Drives the cloud backup end to end through the running program. A server made in the test gets
 * one account, and the preferences point the API at it. The module's add-account sheet signs in,
 * and two saved orders and the serialized preferences are uploaded. Then the orders are deleted
 * and a setting is changed before both restores run from the main window's menu. Widget work
 * always runs on the UI thread through SwtThread, while the test thread polls every 200 ms against
 * a 30-second deadline, so a window or result that never comes fails an assertion instead of
 * hanging the run.
 */
package com.selsavio.readycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.readycloud.ReadyCloudAccount;
import com.selsavio.plugins.modules.readycloud.ReadyCloudAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.orders.OrdersController;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.BeforeClass;
import org.junit.Test;

import readycloudserver.ReadyCloudServer;

/**
 * Signing in to the cloud service's stand-in through the module's add-account sheet, backing up
 * two orders and the settings, and bringing the deleted orders and a changed setting back through
 * the ReadyCloud menu's Restore Orders... and Restore Settings....
 */
public class ReadyCloudSyncTest {

	/**
	 * Runs once, before any test of the class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void deletedOrdersAndAChangedSettingComeBackFromTheCloud() throws Exception {
		// Made here and stopped last in the finally block, so its account and endpoint exist only
		// for this test.
		ReadyCloudServer cloud = new ReadyCloudServer(0);
		try {
			cloud.addAccount("ada@example.com", "secret");
			// Stored before the API is first used in this test, so the sign-in, the uploads and
			// the restores below are pointed at this server's endpoint.
			Preferences.put(RegistryKey.READYCLOUD_ENDPOINT, cloud.getEndPoint());
			ReadyCloudAPI api = ReadyCloudAPI.getInstance();
			// Checks that a wrong password is refused before the right one is entered through the
			// sheet.
			assertEquals(Boolean.FALSE, api.createAuthenticateTask("ada@example.com", "wrong", true).callWithoutFail());
			// fill sets the two fields of the plugin's account sheet, and the account it creates
			// must carry the same user name.
			ReadyCloudAccount account = StoreTestSteps.addAccount(PluginManager.getPluginById("ReadyCloud Import Module V1"),
					ReadyCloudAccount.class, new StoreTestSteps.Sheet() {
						public void fill(AccountCreateView view) {
							((ReadyCloudAccountCreateView) view).getUsername().setText("ada@example.com");
							((ReadyCloudAccountCreateView) view).getPassword().setText("secret");
						}
					});
			assertEquals("ada@example.com", account.getUsername());

			// save takes the order number from the id: "RC-2001".substring(3) is "2001", so this
			// order gets number 2001.
			long first = save("RC-2001", "Grace Hopper");
			long second = save("RC-2002", "Alan Turing");
			// Uploads the ids of orders changed in the "" namespace; String.valueOf(uploaded) puts
			// the result's text in the failure message if it reports an error.
			ReadyCloudRequestResult uploaded = new ReadyCloudUploadOrdersTask(
					OrderRevisionPeer.getInstance().getChangedOrderIdsInNamespace(100, "")).call();
			assertFalse(String.valueOf(uploaded), uploaded.isError());
			// The message is set before the preferences are serialized, so the backup holds this
			// text and can be told apart from the "changed" value set later.
			Preferences.put(RegistryKey.SETTINGS_ORDER_MESSAGE, "Thank you for your order.");
			assertEquals(ReadyCloudRequestResult.SETTINGS_UPLOAD_OK,
					new ReadyCloudSettingsUploadTask(Preferences.getInstance().getSerialized()).call());
			// Records the enablement the server reports, before the restore items are chosen from
			// the menu.
			api.setReadyCloudEnabled(api.checkForReadyCloudEnablement());
			// Orders are deleted and the message changed only after both uploads, so whatever the
			// restores bring back can only come from the server.
			OrderPeer.deleteOrders(new long[] { first, second });
			Preferences.put(RegistryKey.SETTINGS_ORDER_MESSAGE, "changed");

			// Restore Orders... opens the cloud's import browser: View Orders lists both, Import
			// Selected brings them back and the main window shows them as the last import
			final Shell browser = open("Restore Orders...", "ReadyCloud (ada@example.com) Orders Import Browser");
			press(browser, "View Orders");
			// Exactly two rows, one per uploaded order, must be listed before anything is
			// selected.
			waitFor(browser, 2);
			// In SWT, selecting items from code sends no event, so a Selection event is fired by
			// hand to make the browser act on the new selection.
			SwtThread.syncExec(new Runnable() {
				public void run() {
					find(browser, Table.class, null).selectAll();
					find(browser, Table.class, null).notifyListeners(SWT.Selection, null);
				}
			});
			press(browser, "Import Selected");
			// Polls the main window's visible orders until they read exactly as the two saved
			// ones; lastImport sorts them, so the order the import gives them doesn't matter.
			long deadline = System.currentTimeMillis() + 30000;
			while (!"[RC-2001 Grace Hopper, RC-2002 Alan Turing]".equals(lastImport())) {
				assertTrue("the main window's last import: " + lastImport(), System.currentTimeMillis() < deadline);
				Thread.sleep(200);
			}
			// Closing the browser has to run on the UI thread, like every other widget call here.
			SwtThread.syncExec(new Runnable() {
				public void run() {
					browser.close();
				}
			});

			// Restore Settings... lists the backup; Restore loads it
			final ReadyCloudRestoreSettingsView settings = (ReadyCloudRestoreSettingsView) open("Restore Settings...", "Restore Settings");
			final AtomicInteger backups = new AtomicInteger();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					// The count is read before Restore is pressed, and it is asserted only after
					// the UI thread has returned.
					backups.set(settings.settingsCombo.getItemCount());
					settings.restoreButton.notifyListeners(SWT.Selection, null);
				}
			});
			assertEquals("one backup listed", 1, backups.get());
			// The restored value is the uploaded one, replacing the "changed" value set after the
			// upload.
			assertEquals("Thank you for your order.", Preferences.get(RegistryKey.SETTINGS_ORDER_MESSAGE));
		} finally {
			// the other tests find the setting, the orders page and the main window as they were
			Preferences.put(RegistryKey.SETTINGS_ORDER_MESSAGE, "");
			PageComposite.setPageView(PageComposite.Page.ALL_UNARCHIVED_ORDERS);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					MainFrame.getShell().forceActive();
				}
			});
			cloud.stop();
		}
	}

	/**
	 * Saves an order with one box, the given id and ship-to name, an order number taken from the
	 * id from its fourth character on, and the current time in seconds as the date. It gives back
	 * the key from saveOrder, which deleteOrders takes later. An id without digits from its fourth
	 * character throws NumberFormatException.
	 */
	private static long save(String id, String name) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId(id);
		order.setOrderNumber(DBLong.of(Long.parseLong(id.substring(3))));
		order.setOrderDate(System.currentTimeMillis() / 1000);
		OrderAddress shipTo = new OrderAddress();
		shipTo.setName(DBString.of(name));
		order.setShippingAddress(shipTo);
		return OrderPeer.saveOrder(order);
	}

	/** The ids and ship-to names of the orders the main window shows, in the order of the ids. */
	private static String lastImport() {
		// A TreeSet sorts the strings and drops duplicates, so the two orders always read in id
		// order whatever order the controller lists their keys in; toString then gives the
		// bracketed, comma-separated form the test compares.
		TreeSet<String> orders = new TreeSet<String>();
		for (long key : OrdersController.getInstance().getVisibleOrderPKs()) {
			Order order = OrderBuffer.getInstance().getOrderByPK(key);
			orders.add(order.getId() + " " + order.getShippingAddress().getName());
		}
		return orders.toString();
	}

	/**
	 * Brings the main window to the front, which refreshes its menu, chooses the item of Business
	 * Systems > ReadyCloud and gives the window that opens.
	 */
	private static Shell open(final String item, final String title) throws Exception {
		// Sent in its own syncExec before the menu is searched, so the activation has been handled
		// by the time the items are read.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				MainFrame.getShell().notifyListeners(SWT.Activate, new Event());
			}
		});
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Looks through each top menu's items for a submenu with that text and selects
				// every entry with the item's text. A disabled entry fails at once, and an entry
				// that isn't there leaves the wait below to time out.
				for (MenuItem top : MainFrame.getShell().getMenuBar().getItems())
					for (MenuItem each : top.getMenu().getItems())
						if ("ReadyCloud".equals(each.getText()) && each.getMenu() != null)
							for (MenuItem entry : each.getMenu().getItems())
								if (item.equals(entry.getText())) {
									assertTrue(item + " enabled", entry.isEnabled());
									entry.notifyListeners(SWT.Selection, null);
								}
			}
		});
		// Looks every 200 ms for a visible shell with the title; if several match, the last one in
		// getShells order is kept.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			final AtomicReference<Shell> found = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					for (Shell each : SwtThread.getDisplay().getShells())
						if (each.isVisible() && title.equals(each.getText()))
							found.set(each);
				}
			});
			if (found.get() != null)
				return found.get();
			assertTrue("the window " + title, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	/**
	 * Fires Selection on the first button under the shell that has the text; if there is no such
	 * button, assertNotNull fails with the text as its message.
	 */
	private static void press(final Shell shell, final String text) {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				Button button = find(shell, Button.class, text);
				assertNotNull(text, button);
				button.notifyListeners(SWT.Selection, null);
			}
		});
	}

	/** Waits for the browser to list the rows; a message box left open fails this instead of hanging it. */
	private static void waitFor(final Shell browser, final int rows) throws InterruptedException {
		// Starts at -1 so the loop runs at least once even when no rows are wanted. asyncExec
		// returns without waiting, so each round sees the count from an earlier round, and the
		// deadline is still checked while the UI thread is busy.
		final AtomicInteger count = new AtomicInteger(-1);
		long deadline = System.currentTimeMillis() + 30000;
		while (count.get() != rows) {
			assertTrue(rows + " rows, not " + count.get(), System.currentTimeMillis() < deadline);
			SwtThread.asyncExec(new Runnable() {
				public void run() {
					count.set(find(browser, Table.class, null).getItemCount());
				}
			});
			Thread.sleep(200);
		}
	}

	/** The first control of the type within the control; for a button, the one with the text. */
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// The Button cast runs only when text is given, so text must be null unless the type is
		// Button. The search is depth first, a parent before its children, and gives null when
		// nothing matches.
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
