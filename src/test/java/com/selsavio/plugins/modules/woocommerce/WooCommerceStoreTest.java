/*
 * Builds a WooCommerce account from nothing but the shop plugin's URL and checks that this alone
 * makes it configured. It downloads from a local server holding one pending order and one
 * completed order, and only the pending order must come in. It then ships that order with a
 * tracking number and checks that the server marks it completed, with the tracking number and the
 * "ups" provider.
 */
package com.selsavio.plugins.modules.woocommerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.registration.accounts.AccountCreateView;

import java.util.Date;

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
			// The item lines carry item_type line_item, and the quantity of 2 is what the order
			// check below expects.
			shop.addOrder(new JSONObject().put("id", "501").put("status", "pending").put("date", WooCommerceServer.date(new Date()))
					.put("_shipping_first_name", "Ada").put("_shipping_last_name", "Lovelace").put("_shipping_city", "London")
					.put("_order_total", "9.00").put("items", new JSONArray().put(new JSONObject().put("item_type", "line_item")
							.put("item_name", "Widget").put("_qty", "2").put("_sku", "W-1").put("_price", "4.50"))));
			// This order is already completed and has no items; the download below names only the
			// pending order.
			shop.addOrder(new JSONObject().put("id", "502").put("status", "completed").put("date", WooCommerceServer.date(new Date())));

			WooCommerceAccount account = StoreTestSteps.addAccount(WooCommerceImportModule.getInstance(), WooCommerceAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView view) {
					((Text) StoreTestSteps.texts(view).get(0)).setText(shop.getPluginUrl());
				}
			});
			assertEquals(shop.getPluginUrl(), account.getPluginUrl());
			assertTrue(account.isConfigured());

			long id = StoreTestSteps.download(account, "the pending order");
			Order order = StoreTestSteps.order(id, "501", 2);
			assertEquals("Ada", order.getShippingAddress().getNameFirst().toString(""));

			StoreTestSteps.shipAndSend(account, WooCommerceUpdateOrdersTask.class, id, "1Z999");
			JSONObject shipped = shop.getOrder("501");
			assertEquals("completed", shipped.getString("status"));
			assertEquals("1Z999", shipped.getJSONObject("shipment").getString("tracking_number"));
			// The provider is never set by the test, so "ups" has to come from the program's side
			// of the update.
			assertEquals("ups", shipped.getJSONObject("shipment").getString("provider"));
		} finally {
			shop.stop();
		}
	}
}
