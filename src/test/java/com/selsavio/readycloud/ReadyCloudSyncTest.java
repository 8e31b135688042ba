package com.selsavio.readycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.model.OrderPeer;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.PluginManager;

import org.junit.BeforeClass;
import org.junit.Test;

import readycloudserver.ReadyCloudServer;

/**
 * Signing in to the cloud service's stand-in, backing up a changed order and restoring it, and
 * backing up and restoring the settings.
 */
public class ReadyCloudSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void signInBackUpOrdersAndSettings() throws Exception {
		ReadyCloudServer cloud = new ReadyCloudServer(0);
		try {
			cloud.addAccount("ada@example.com", "secret");
			Preferences.put(RegistryKey.READYCLOUD_ENDPOINT, cloud.getEndPoint());
			ReadyCloudAPI api = ReadyCloudAPI.getInstance();
			assertEquals(Boolean.FALSE, api.createAuthenticateTask("ada@example.com", "wrong", true).callWithoutFail());
			assertEquals(Boolean.TRUE, api.createAuthenticateTask("ada@example.com", "secret", true).callWithoutFail());
			assertEquals("the cloud account", "ada@example.com",
					PluginManager.getPluginById("ReadyCloud Import Module V1").getAccounts().get(0).getUsername());

			Order order = new Order();
			order.addBox(new OrderBox());
			order.setId("RC-2001");
			order.setOrderNumber(DBLong.of(2001L));
			order.setOrderDate(System.currentTimeMillis() / 1000);
			OrderAddress shipTo = new OrderAddress();
			shipTo.setName(DBString.of("Grace Hopper"));
			order.setShippingAddress(shipTo);
			long trueId = OrderPeer.saveOrder(order);
			ReadyCloudRequestResult uploaded = new ReadyCloudUploadOrdersTask(
					OrderRevisionPeer.getInstance().getChangedOrderIdsInNamespace(100, "")).call();
			assertFalse(String.valueOf(uploaded), uploaded.isError());
			assertTrue(cloud.getBackedUpOrders("ada@example.com").contains("RC-2001"));

			OrderPeer.deleteOrders(new long[] { trueId });
			ReadyCloudRestoreDialogController.getInstance().setDates(0, null, null);
			ReadyCloudOrderRestoreTask restore = new ReadyCloudOrderRestoreTask();
			restore.call();
			assertEquals("the backed-up order is restored", 1, restore.importedIds.size());
			assertEquals("RC-2001", OrderBufferProvider.getInstance().getOrderBuffer().getOrderByPK(restore.importedIds.get(0)).getId());

			Preferences.put(RegistryKey.READYCLOUD_LOGIN, "backed-up");
			assertEquals(ReadyCloudRequestResult.SETTINGS_UPLOAD_OK,
					new ReadyCloudSettingsUploadTask(Preferences.getInstance().getSerialized()).call());
			Preferences.put(RegistryKey.READYCLOUD_LOGIN, "changed");
			api.getRestoreLastSavedSettingsTask().callWithoutFail();
			assertEquals("backed-up", Preferences.get(RegistryKey.READYCLOUD_LOGIN));
		} finally {
			cloud.stop();
		}
	}
}
