/*
 * Moves the import maps folder from "maps" under the writable data folder to the order map path,
 * by giving both absolute paths to DirectoryRelocationCommand. isEarlyStage returns true, so when
 * run among the built-in tasks, Updater.findUpdates considers it only during EARLY_STARTUP.
 */
package com.selsavio.updater;

import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;
import com.selsavio.util.DirectoryRelocationCommand;
import com.selsavio.util.Native;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Import map files and folders are relocated from writable-data/maps to the order map path
 */
public class _ImportMapsRelocation extends UpdateTask {

    private static final String OLD_MAPS_DIR_NAME="maps";

    @Override
    public void doUpdate(@NotNull CoreUpdater controller) throws UpdateException {
        ((Updater)controller).setOverallMessage("Relocating import order maps folder...");
        DirectoryRelocationCommand relocate = new DirectoryRelocationCommand()
                .setSourceDir(getOldDir().getAbsolutePath())
                .setDestinationDir(getNewDir().getAbsolutePath());
        relocate.run();
    }

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        // Only existence is checked, so if the old folder is still there after relocate.run, the
        // task is found again at the next early startup.
        return getOldDir().exists();
    }

    public File getOldDir() {
        return new File(Native.getWriteableDataFolder() + File.separator + OLD_MAPS_DIR_NAME);
    }

    public File getNewDir() {
        return new File(OrderMapManager.getInstance().getMapPath());
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }

    @Override
    public boolean isEarlyStage() {
        return true;
    }
}
