package com.selsavio.plugins.modules.shopsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.plugins.modules.shopsite.ui.ShopSiteAccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import shopsiteserver.ShopSiteServer;

/**
 * A ShopSite account set up through its add-account sheet, and its recent orders downloaded from
 * the store's stand-in into the database (ShopSite takes no shipment updates).
 */
public class ShopSiteStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountAndDownload() throws Exception {
		final ShopSiteServer store = new ShopSiteServer(0, "merchant", "pa55");
		try {
			store.addOrder(new Date(), "<Order><OrderNumber>7001</OrderNumber><OrderDate>" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date())
					+ "</OrderDate><Shipping><FullName>Ada Lovelace</FullName><Address><Street1>12 St James's Sq</Street1><City>London</City>"
					+ "<Country>GB</Country></Address><Products><Product><Name>Widget</Name><SKU>W-1</SKU><Quantity>2</Quantity>"
					+ "<ItemPrice>$4.50</ItemPrice></Product></Products></Shipping><Totals><GrandTotal>$9.00</GrandTotal></Totals></Order>");
			store.addOrder(new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000), "<Order><OrderNumber>6001</OrderNumber></Order>");

			final AtomicReference<Shell> sheet = new AtomicReference<Shell>();
			SwtThread.syncExec(new Runnable() {
				public void run() {
					AccountTypeViewController.openCreateAccountDialog(ShopSiteImportModule.getInstance().getAccountType(), MainFrame.getShell());
					for (Shell shell : MainFrame.getShell().getShells())
						if ("Add New Account".equals(shell.getText()) && !shell.isDisposed())
							sheet.set(shell);
					ShopSiteAccountCreateView view = (ShopSiteAccountCreateView) sheet.get().getChildren()[0];
					view.url.setText(store.getUrl());
					view.getCredentialsView().getUsername().setText("merchant");
					view.getCredentialsView().getPassword().setText("pa55");
					assertTrue("create enabled", view.getCreateButton().isEnabled());
					view.getCreateButton().notifyListeners(SWT.Selection, null);
				}
			});
			waitFor(sheet.get());
			ShopSiteAccount account = null;
			for (Account each : ShopSiteImportModule.getInstance().getAccounts())
				if (store.getUrl().equals(((ShopSiteAccount) each).getUrl()))
					account = (ShopSiteAccount) each;
			assertNotNull("account stored", account);

			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			long[] ids = download.getIds();
			assertEquals("the order of the last 90 days", 1, ids.length);
			Order order = OrderBuffer.getInstance().getOrderByPK(ids[0]);
			assertEquals("7001", order.getId());
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));
			assertEquals(2, order.getBoxes()[0].getItems()[0].getQuantity().intValue());
		} finally {
			store.stop();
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

}
