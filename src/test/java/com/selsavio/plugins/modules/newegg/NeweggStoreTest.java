package com.selsavio.plugins.modules.newegg;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.plugins.modules.StoreTestSteps;
import com.selsavio.registration.accounts.AccountCreateView;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import neweggserver.NeweggServer;

/**
 * A Newegg seller account set up through its add-account sheet against the marketplace's
 * stand-in, its unshipped orders downloaded into the database and a shipment sent back.
 */
public class NeweggStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void accountDownloadAndShipmentUpdate() throws Exception {
		final NeweggServer shop = new NeweggServer(0, "A1B2", "s3cret");
		System.setProperty("newegg.api.url", shop.getApiUrl());
		try {
			shop.addOrder(new JSONObject().put("OrderNumber", 300100).put("OrderStatus", 0).put("OrderDate", "12/01/2026 09:30:00")
					.put("ShipToFirstName", "Ada").put("ShipToLastName", "Lovelace").put("ShipToCityName", "London")
					.put("OrderItemAmount", "9.00").put("ShippingAmount", "0.00").put("OrderTotalAmount", "9.00").put("ItemInfoList", new JSONArray().put(new JSONObject().put("NeweggItemNumber", "N-1")
							.put("SellerPartNumber", "W-1").put("OrderedQty", "2").put("UnitPrice", "4.50").put("Description", "Widget"))));
			shop.addOrder(new JSONObject().put("OrderNumber", 300101).put("OrderStatus", 4).put("OrderDate", "12/01/2026 09:30:00"));

			NeweggAccount account = StoreTestSteps.addAccount(NeweggImportModule.getInstance(), NeweggAccount.class, new StoreTestSteps.Sheet() {
				public void fill(AccountCreateView view) {
					List<Control> texts = StoreTestSteps.texts(view);
					((Text) texts.get(0)).setText("A1B2");
					((Text) texts.get(1)).setText("s3cret");
				}
			});
			assertEquals("A1B2", account.getSellerId());

			long id = StoreTestSteps.download(account, "the unshipped order");
			Order order = StoreTestSteps.order(id, "300100", 2);
			assertEquals("Ada", order.getShippingAddress().getNameFirst().toString(""));

			StoreTestSteps.shipAndSend(account, NeweggUpdateOrdersTask.class, id, "1Z555");
			JSONObject shipped = shop.getOrder("300100");
			assertEquals(2, shipped.getInt("OrderStatus"));
			assertEquals("1Z555", shipped.getJSONArray("PackageList").getJSONObject(0).getString("TrackingNumber"));
			assertEquals("UPS", shipped.getJSONArray("PackageList").getJSONObject(0).getString("ShipCarrier"));
		} finally {
			shop.stop();
			System.clearProperty("newegg.api.url");
		}
	}
}
