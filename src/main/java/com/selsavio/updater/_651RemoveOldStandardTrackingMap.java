package com.selsavio.updater;

import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.ExportOrderMapsManager;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Checks whether the old Standard Tracking Map is still present in the ExportOrderMaps folder.
 * If found, it tries to delete the file.
 */
public class _651RemoveOldStandardTrackingMap extends UpdateTask {

	@Override
	public boolean isAutomatic() {
		return true;
	}

	@Override
	public boolean needUpdate() throws UpdateCheckException {
		// There is no stored flag; the task stays pending for as long as the file is still there.
		return locateStandardRsmap().exists();
	}

	@Override
	public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
		((Updater)controller).setOverallMessage("Updating standard export tracking map...");
		// The delete result is ignored, so a file that cannot be deleted is found again and
		// retried on every check.
		locateStandardRsmap().delete();
	}

	private File locateStandardRsmap() {
		return new File(ExportOrderMapsManager.mapPath(), ExportOrderMap.STANDARD_RSMAP);
	}
}
