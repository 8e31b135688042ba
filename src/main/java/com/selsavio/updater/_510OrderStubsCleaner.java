/*
 * Clears the ORDER_STUBS module value of four importer modules by setting each to null, then
 * records CONFIG_KEY so the task is not found again.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.DBConfig;
import com.selsavio.orders.UpdateException;

/** Cleanup the mess in Order Stubs module preferences values */
public class _510OrderStubsCleaner extends UpdateTask {

	private static final String CONFIG_KEY = "u_510OrderStubsCleaner";

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		// The check looks only at the key, not at the module values being cleared, so the task
		// runs for every installation that lacks the key.
		return !DBConfig.getConfig(CONFIG_KEY).isSet();
	}

	@Override
	public void doUpdate(final CoreUpdater controller) throws UpdateException {
		Preferences.getInstance().setModuleValue("Amazon Importer Module V1", "ORDER_STUBS", null);
		Preferences.getInstance().setModuleValue("PayPal Importer Module V1", "ORDER_STUBS", null);
		Preferences.getInstance().setModuleValue("QuickBooks Module V1", "ORDER_STUBS", null);
		Preferences.getInstance().setModuleValue("ShopSite Importer Module V1", "ORDER_STUBS", null);

		// It worked! Mark the update as performed.
		DBConfig.setConfig(CONFIG_KEY, DBString.of("1"));
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
