package com.selsavio.plugins.modules.bigcommerce;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.plugins.modules.bigcommerce.ui.BigCommerceAccountCreateView;
import com.selsavio.registration.accounts.AccountCreateView;

import java.util.Date;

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
		StoreTestSteps.trust(store.getKeyStore(), BigCommerceServer.KEY_STORE_PASSWORD);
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

			BigCommerceAccount account = StoreTestSteps.addAccount(BigCommerceImportModule.getInstance(), BigCommerceAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView sheet) {
					BigCommerceAccountCreateView view = (BigCommerceAccountCreateView) sheet;
					view.apiPath.setText(store.getStoreUrl());
					view.getCredentialsView().getUsername().setText("admin");
					view.getCredentialsView().getPassword().setText("t0ken");
				}
			});
			assertEquals(store.getStoreUrl(), account.getStoreUrl().toString(""));
			account.setOrderStatusesToImport(DBString.of("Awaiting Fulfillment"));

			long id = StoreTestSteps.download(account, "the order awaiting fulfillment");
			Order order = StoreTestSteps.order(id, "101", 2);
			assertEquals("London", order.getShippingAddress().getCity().toString(""));

			StoreTestSteps.shipAndSend(account, BigCommerceUpdateOrdersTask.class, id, "1Z333");
			assertEquals("Shipped", store.getOrder("101").getString("status"));
			JSONObject shipment = store.getShipments("101").getJSONObject(0);
			assertEquals("1Z333", shipment.getString("tracking_number"));
			assertEquals("7", shipment.getString("order_address_id"));

			// A listed status that the store doesn't have doesn't lose the orders of the others.
			store.addOrder(new JSONObject().put("id", "103").put("status_id", 11).put("date_created", BigCommerceServer.date(new Date()))
					.put("currency_code", "USD").put("total_tax", "0.00").put("subtotal_ex_tax", "4.50").put("total_inc_tax", "9.50")
					.put("billing_address", new JSONObject().put("first_name", "Alan").put("last_name", "Turing")),
					new JSONArray().put(new JSONObject().put("id", 8).put("first_name", "Alan").put("last_name", "Turing")
							.put("street_1", "3 Park Rd").put("city", "Manchester").put("country_iso2", "GB")
							.put("shipping_method", "Flat Rate").put("cost_inc_tax", "5.00")),
					new JSONArray().put(new JSONObject().put("id", 32).put("order_address_id", 8).put("quantity", 1).put("name", "Widget")
							.put("sku", "W-1").put("base_price", "4.50").put("weight", "1.0").put("product_options", new JSONArray())
							.put("applied_discounts", new JSONArray())));
			account.setOrderStatusesToImport(DBString.of("Awaiting Fulfillment, Manual Verification Required"));
			StoreTestSteps.order(StoreTestSteps.download(account, "the new order awaiting fulfillment"), "103", 1);
		} finally {
			store.stop();
			StoreTestSteps.untrust();
		}
	}
}
