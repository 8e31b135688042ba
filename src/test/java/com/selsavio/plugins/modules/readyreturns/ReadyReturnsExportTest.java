/*
 * Saves one shipped order that has a tracking number and points the ReadyReturns module at a local
 * shop server with a license key. It then runs the export task twice, passing the module's
 * effective store URL, key and overwrite flag. The server's records show that the order arrived
 * and was uploaded only once. So the first run has to mark the order as exported, and the second
 * run, with ALLSHIPPED_OUTDATED input, has to leave it alone.
 */
package com.selsavio.plugins.modules.readyreturns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.PluginManager;

import org.junit.BeforeClass;
import org.junit.Test;

import readyreturnsserver.ReadyReturnsServer;

/**
 * Exporting the shipped orders to the returns shop's stand-in with the module's settings, as its
 * menu does; a second export finds them already exported.
 */
public class ReadyReturnsExportTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void shippedOrderExported() throws Exception {
		// The server is stopped in the finally block, so it goes down even when an assertion
		// fails.
		ReadyReturnsServer shop = new ReadyReturnsServer(0, "abcd-1234-efgh");
		try {
			ReadyReturnsModule module = (ReadyReturnsModule) PluginManager.getPluginById("ReadyReturns Module V1");
			// The task never reads this URL directly; it gets whatever getEffectiveStoreUrl makes
			// of the string, with "" used when the setting is unset.
			module.setStoreUrl(DBString.of(shop.getStoreUrl() + "/admin/index.php"));
			module.setLicenseKey(DBString.of("ABCD-1234-EFGH"));

			Order order = new Order();
			OrderBox box = new OrderBox();
			box.setTrackingNumber(DBString.of("9400100000000000000000"));
			order.addBox(box);
			order.setId("RR-3001");
			order.setOrderNumber(DBLong.of(3001L));
			OrderAddress shipTo = new OrderAddress();
			shipTo.setName(DBString.of("Ada Lovelace"));
			order.setShippingAddress(shipTo);
			// Without the shipped flag the ALLSHIPPED input would not select this order, and the
			// server would see no upload at all.
			order.setShipped(true);
			OrderPeer.saveOrder(order);

			// The second pass is the real check: it must find the order already marked and send
			// nothing, which keeps the upload count at 1 rather than 2.
			for (int run = 0; run < 2; run++)
				new ReadyReturnsExportOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED,
						ReadyReturnsModule.getEffectiveStoreUrl(module.getStoreUrl().toString("")),
						module.getLicenseKey().toString(""), module.getOverwrite().booleanValue(false)).call();
			assertTrue(shop.getOrderIds().contains("RR-3001"));
			// The count is per order id, so uploads of other saved orders do not affect it.
			assertEquals("exported once, then stamped as exported", 1, shop.getUploads("RR-3001"));
		} finally {
			shop.stop();
		}
	}
}
