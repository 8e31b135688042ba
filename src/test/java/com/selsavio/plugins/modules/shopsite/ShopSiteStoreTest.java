/*
 * Builds a ShopSite account through its add-account sheet with the server's URL and merchant
 * credentials. It then downloads orders from a local ShopSite server that holds one recent order
 * and one very old one. Only the recent order must come in, with its shipping name and an item
 * quantity of 2. The server is stopped in the finally block.
 */
package com.selsavio.plugins.modules.shopsite;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.shopsite.ui.ShopSiteAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;

import java.text.SimpleDateFormat;
import java.util.Date;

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
			// The order date inside the XML uses the MM/dd/yyyy HH:mm:ss pattern, and prices carry
			// a dollar sign, so the importer has to parse both of those formats.
			store.addOrder(new Date(), "<Order><OrderNumber>7001</OrderNumber><OrderDate>" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date())
					+ "</OrderDate><Shipping><FullName>Ada Lovelace</FullName><Address><Street1>12 St James's Sq</Street1><City>London</City>"
					+ "<Country>GB</Country></Address><Products><Product><Name>Widget</Name><SKU>W-1</SKU><Quantity>2</Quantity>"
					+ "<ItemPrice>$4.50</ItemPrice></Product></Products></Shipping><Totals><GrandTotal>$9.00</GrandTotal></Totals></Order>");
			// The L matters: 400 * 24 * 3600 * 1000 is 34,560,000,000 ms, which overflows an int.
			// The order lies outside the 90-day window that the download below expects, so it must
			// not be imported.
			store.addOrder(new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000), "<Order><OrderNumber>6001</OrderNumber></Order>");

			ShopSiteAccount account = StoreTestSteps.addAccount(ShopSiteImportModule.getInstance(), ShopSiteAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView sheet) {
					// The cast gives access to the view's url field and its credentials view,
					// which the generic sheet type does not expose.
					ShopSiteAccountCreateView view = (ShopSiteAccountCreateView) sheet;
					view.url.setText(store.getUrl());
					view.getCredentialsView().getUsername().setText("merchant");
					view.getCredentialsView().getPassword().setText("pa55");
				}
			});
			assertEquals(store.getUrl(), account.getUrl());

			long id = StoreTestSteps.download(account, "the order of the last 90 days");
			// The 2 matches the product's quantity of 2.
			Order order = StoreTestSteps.order(id, "7001", 2);
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));
		} finally {
			store.stop();
		}
	}
}
