/*
 * Copies StampsAddressBook.rsmap from the application's addressbookmaps folder into the address
 * book map path, then sets CONFIG_KEY in DBConfig so needUpdate returns false from then on. It
 * follows the same steps as _402InstallSampleMap2, but with a different source and key. The
 * destination check here asks only that the path exists and is writable.
 */
package com.selsavio.updater;

import com.selsavio.base.Application;
import com.selsavio.cordage.addressbook.AddressBookMapManager;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.DBConfig;
import com.selsavio.orders.UpdateException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** Installs the Stamps address book map. */
public class _420InstallAddressBookMap extends UpdateTask {

	private static Logger log = Logger.getLogger(_420InstallAddressBookMap.class);

	private static final String CONFIG_KEY = "u_420AddressBookMap";

	@Override
	public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
		((Updater)controller).setOverallMessage("Installing address book maps...");
		((Updater)controller).setJobMessage("Copying...");
		File destination = new File(AddressBookMapManager.getInstance().getMapPath());
		if (!destination.exists() || !destination.canWrite()) {
			throw new UpdateException("Unable to install Stamps address book map.");
		}

		File source = new File(Application.getSharedApplication().getPath() + File.separator + "addressbookmaps" + File.separator + "StampsAddressBook.rsmap");
		// On an IOException the error is logged and rethrown as UpdateException before the key is
		// set, so the next update check finds the task again.
		try {
			CoreUtil.copyFile(source, destination);
		} catch (IOException e) {
			log.error(e, e);
			throw new UpdateException("Unable to install Stamps address book map.");
		}

		// It worked! Mark the update as performed.
		DBConfig.setConfig(CONFIG_KEY, DBString.of("1"));
	}

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		// Only whether the key is set is tested, not that it holds "1".
		return !DBConfig.getConfig(CONFIG_KEY).isSet();
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
