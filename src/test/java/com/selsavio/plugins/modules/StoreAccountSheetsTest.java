/*
 * Every loaded plugin whose account type is one of the listed stores has its add-account dialog
 * opened on the SWT thread. The store is recorded when the dialog's create button starts disabled,
 * and each dialog is then disposed. The recorded stores must match the loaded ones in plugin
 * order, without ReadyCloud when it already has an account. The T-Hub check only looks its maps up
 * by name in the import and export map managers.
 */
package com.selsavio.plugins.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.plugins.PluginManager;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every store and cloud module is loaded and opens its add-account sheet from its account type,
 * as the accounts page does; the T-Hub module, which has no account, adds its ODBC maps.
 */
public class StoreAccountSheetsTest {

	/**
	 * Nine account type names, matched exactly against each plugin's account type.
	 */
	private static final List<String> STORES = Arrays.asList("BigCommerce", "Buy.com", "Newegg", "ReadyCloud", "Shopify",
			"ShopSite", "Volusion", "WooCommerce", "Yahoo! WS");

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void eachStoreOpensItsAddAccountSheet() throws Exception {
		final List<String> opened = new ArrayList<String>();
		final List<String> loaded = new ArrayList<String>();
		for (final Plugin plugin : PluginManager.getAllPlugins()) {
			final AccountType type = plugin.getAccountType();
			if (type == null || !STORES.contains(type.getName()))
				continue;
			loaded.add(type.getName());
			// the cloud account is one only: once signed in, the module offers no sheet
			if (type.getName().equals("ReadyCloud") && !plugin.getAccounts().isEmpty())
				continue;
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(type, MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells()) {
						// Other titles and disposed shells are skipped; each matching dialog is
						// disposed, so the next store's dialog is the only one open.
						if (shell.isDisposed() || !"Add New Account".equals(shell.getText()))
							continue;
						for (Control child : shell.getChildren())
							if (child instanceof AccountCreateView && !((AccountCreateView) child).getCreateButton().isEnabled())
								opened.add(type.getName());
						shell.dispose();
					}
				}
			});
		}
		// Exactly as many modules as listed names must be found with those account types.
		assertEquals("store modules with accounts", STORES.size(), loaded.size());
		List<String> withSheets = new ArrayList<String>(loaded);
		// The expected list keeps the plugin order of loaded and drops ReadyCloud on the same
		// condition as the skip in the loop, because list equality also compares order.
		if (!PluginManager.getPluginById("ReadyCloud Import Module V1").getAccounts().isEmpty())
			withSheets.remove("ReadyCloud");
		assertEquals("sheets opened, Add Account off until filled in", withSheets, opened);
	}

	@Test
	public void tHubRegistersItsOdbcMaps() {
		assertNotNull("T-Hub import map", OrderMapManager.getInstance().mapForName("THub"));
		assertNotNull("T-Hub tracking export map", ExportOrderMapsManager.getInstance().mapForName("T-Hub"));
	}
}
