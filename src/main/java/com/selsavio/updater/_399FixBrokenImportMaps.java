/*
 * Repairs the import maps location when it exists as a plain file instead of a folder. needUpdate
 * detects exactly that case. doUpdate deletes the file, recreates the path as a directory, and
 * then runs _402InstallSampleMap2's doUpdate on the same controller so the sample map is copied
 * into the new folder.
 */
package com.selsavio.updater;

import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** 
 * Fix situation where the import maps can end up being a file rather than a folder.
 */
public class _399FixBrokenImportMaps extends UpdateTask {

	@Override
	public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
		((Updater)controller).setOverallMessage("Updating import maps...");
		((Updater)controller).setJobMessage("Fixing folder...");
		File destination = new File(OrderMapManager.getInstance().getMapPath());

		// File.delete and File.mkdir return false on failure rather than throwing. The && means
		// mkdir is tried only after a successful delete, and either failure ends in the
		// UpdateException below.
		if (destination.delete() && destination.mkdir()) {

			// successfully deleted, so install the sample now:
			_402InstallSampleMap2 mapInstaller = new _402InstallSampleMap2();
			mapInstaller.doUpdate(controller);

		} else {
			throw new UpdateException("Unable to delete broken import maps file.");
		}
	}

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		File maps = new File(OrderMapManager.getInstance().getMapPath());
		return maps.exists() && !maps.isDirectory();
	}

	@Override
	public boolean isAutomatic() {
		return true;
	}
}
