/*
 * Copies the bundled SampleMap.rsmap from the application's maps folder into the order map path,
 * then records CONFIG_KEY in DBConfig so needUpdate reports the task as done on later checks. The
 * key is written only after the copy returns; any earlier failure throws UpdateException and
 * leaves the task pending for the next check. _399FixBrokenImportMaps also calls doUpdate
 * directly, right after recreating the folder.
 */
package com.selsavio.updater;

import com.selsavio.base.Application;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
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

/** Re-install the sample map into the import maps folder */
public class _402InstallSampleMap2 extends UpdateTask {

	private static Logger log = Logger.getLogger(_402InstallSampleMap2.class);

	protected static final String CONFIG_KEY = "u_402InstallSampleMap2";

	@Override
	public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
		((Updater)controller).setOverallMessage("Updating import maps...");
		((Updater)controller).setJobMessage("Copying...");
		File destination = new File(OrderMapManager.getInstance().getMapPath());
		// The destination must already exist as a writable directory; this task never creates it.
		if (!destination.exists() || !destination.canWrite() || !destination.isDirectory()) {
			throw new UpdateException("Unable to install sample map.");
		}

		File source = new File(Application.getSharedApplication().getPath() + File.separator + "maps" + File.separator + "SampleMap.rsmap");
		// An IOException is logged with its stack trace and rethrown as UpdateException, so
		// CONFIG_KEY stays unset.
		try {
			CoreUtil.copyFile(source, destination);
		} catch (IOException e) {
			log.error(e, e);
			throw new UpdateException("Unable to install sample map.");
		}

		// It worked! Mark the update as performed. 
		DBConfig.setConfig(CONFIG_KEY, DBString.of("1"));
	}

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		return !DBConfig.getConfig(CONFIG_KEY).isSet();
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
