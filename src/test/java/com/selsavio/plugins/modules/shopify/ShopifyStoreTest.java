/*
 * Builds a Shopify account through the add-account sheet against a local HTTPS shop server whose
 * key store is trusted for the test. It downloads the orders and checks that only the paid one
 * comes in, with its shipping name and item quantity. It then ships that order with a tracking
 * number and checks that the server holds a fulfillment. Last, it adds an order with no shipping
 * lines and runs the download task directly to show that its items are still read. The trust and
 * the server are undone in the finally block.
 */
package com.selsavio.plugins.modules.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.util.gui.SHintText;

import java.util.List;

import org.eclipse.swt.widgets.Control;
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
		// Trust has to be in place before any request reaches the server; untrust in the finally
		// block removes it again so other tests do not inherit it.
		StoreTestSteps.trust(shop.getKeyStore(), ShopifyServer.KEY_STORE_PASSWORD);
		try {
			// created_at is the current local time with no zone offset, so the order counts as new
			// whenever the test runs.
			String now = new DateTime().toString("yyyy-MM-dd'T'HH:mm:ss");
			shop.addOrder(new JSONObject().put("id", "4501").put("order_number", 1045).put("created_at", now)
					.put("financial_status", "paid").put("total_price", "12.00").put("subtotal_price", "12.00").put("total_tax", "0.00")
					.put("shipping_address", new JSONObject().put("first_name", "Ada").put("last_name", "Lovelace").put("city", "London").put("country_code", "GB"))
					.put("shipping_lines", new JSONArray().put(new JSONObject().put("code", "Standard").put("title", "Standard Shipping").put("price", "5.00")))
					.put("line_items", new JSONArray().put(new JSONObject().put("id", "1").put("quantity", "3").put("name", "Widget").put("sku", "W-1").put("price", "4.00").put("grams", "100"))));
			// The refunded order has no address or items; the download below expects only the paid
			// order, so this one must be skipped.
			shop.addOrder(new JSONObject().put("id", "4502").put("order_number", 1046).put("created_at", now).put("financial_status", "refunded"));

			ShopifyAccount account = StoreTestSteps.addAccount(ShopifyImportModule.getInstance(), ShopifyAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView view) {
					// The fields are found by position: index 0 is the hint field for the store
					// URL, then the API key and the secret, so reordering the sheet's fields
					// breaks this fill.
					List<Control> texts = StoreTestSteps.texts(view);
					((SHintText) texts.get(0)).setText(shop.getStoreUrl());
					((Text) texts.get(1)).setText("apikey");
					((Text) texts.get(2)).setText("secret");
				}
			});
			assertEquals(shop.getStoreUrl(), account.getStoreUrl());
			assertEquals("apikey", account.getAPIKey());

			// The text describes the one order the download is expected to bring in; the returned
			// value is its database key.
			long id = StoreTestSteps.download(account, "the paid order");
			// The 3 matches the line item's quantity of 3.
			Order order = StoreTestSteps.order(id, "4501", 3);
			assertEquals("Lovelace", order.getShippingAddress().getNameLast().toString(""));

			StoreTestSteps.shipAndSend(account, ShopifyUpdateOrdersTask.class, id, "1Z777");
			JSONObject fulfilled = shop.getOrder("4501");
			assertEquals("fulfilled", fulfilled.getString("fulfillment_status"));
			assertEquals("1Z777", fulfilled.getJSONArray("fulfillments").getJSONObject(0).getString("tracking_number"));
			// The test never sets the carrier, so UPS has to come from the program's own side of
			// the update for this check to pass.
			assertEquals("UPS", fulfilled.getJSONArray("fulfillments").getJSONObject(0).getString("tracking_company"));

			// An order picked up at the shop has no shipping lines; its items still come in.
			shop.addOrder(new JSONObject().put("id", "4503").put("order_number", 1047).put("created_at", new DateTime().toString("yyyy-MM-dd'T'HH:mm:ss"))
					.put("financial_status", "paid").put("total_price", "8.00").put("subtotal_price", "8.00").put("total_tax", "0.00")
					.put("shipping_address", new JSONObject().put("first_name", "Alan").put("last_name", "Turing").put("city", "London").put("country_code", "GB"))
					.put("line_items", new JSONArray().put(new JSONObject().put("id", "2").put("quantity", "2").put("name", "Gadget").put("sku", "G-1").put("price", "4.00").put("grams", "50"))));
			// The task is called directly with the account and null, so its new keys can be read
			// back through getIds.
			GetNewOrdersTask download = new GetNewOrdersTask(account, null);
			download.call();
			Order pickedUp = null;
			// The download can return keys for more than one order, so each key is looked up in
			// the buffer and only the order with id 4503 is checked, with its quantity of 2.
			for (long key : download.getIds())
				if ("4503".equals(OrderBuffer.getInstance().getOrderByPK(key).getId()))
					pickedUp = StoreTestSteps.order(key, "4503", 2);
			assertNotNull("the picked-up order", pickedUp);
		} finally {
			shop.stop();
			StoreTestSteps.untrust();
		}
	}
}
