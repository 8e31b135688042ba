/*
 * Moves the settings and site-defaults files to a layout where each module's settings are wrapped
 * in a JSON array. needUpdate collects the pending copies of settings.json to settings7.json and
 * site_defaults.json to site_defaults7.json in the library folder; an update is needed only if at
 * least one copy is pending. doUpdate performs those copies first, stopping with UpdateException
 * on failure, then builds one MulticonfigurationSettingsUpdater per file path from FileSettings
 * and runs only those whose needsUpdate is true.
 */
package com.selsavio.updater;

import com.google.common.collect.ImmutableList;
import com.selsavio.base.Application;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.orders.UpdateException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MulticonfigurationSettingsUpdate extends UpdateTask {
    /**
     * Filled by doUpdate; every updater is checked before any of them rewrites a file.
     */
    @NotNull
    private ArrayList<MulticonfigurationSettingsUpdater> updaters = new ArrayList<>();

    /**
     * Filled by needUpdate and consumed by doUpdate.
     */
    private ArrayList<CopyFileTo> copyTasks = new ArrayList<>();

    /**
     * Returns full path to the given settings json file in the Library folder.
     */
    private String settingsFile(String fileName) {
        // E.g. "settings.json" becomes the library folder path, the platform separator, then
        // "settings.json".
        return Application.getLibraryFolder() + File.separator + fileName;
    }

    /**
     * Field initializer, so the library folder is resolved when the task object is constructed,
     * not when needUpdate runs.
     */
    private List<CopyFileTo> copyCandidates = Arrays.asList(
            new CopyFileTo(settingsFile("settings.json"), settingsFile("settings7.json")),
            new CopyFileTo(settingsFile("site_defaults.json"), settingsFile("site_defaults7.json"))
    );

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        // collect list of settings files that still have to be copied
        for (CopyFileTo copyTask : copyCandidates) {
            // A missing source or an existing target skips the copy, so an earlier copy is never
            // overwritten and alone does not trigger an update.
            if (copyTask.canCopy()) {
                copyTasks.add(copyTask);
            }
        }

        return copyTasks.size() > 0;
    }

    @Override
    public void doUpdate(CoreUpdater controller) throws UpdateException {
        // first, copy config files to another name before updating
        for (CopyFileTo copyTask : copyTasks) {
            try {
                // A failed copy stops the update before any settings file is restructured.
                copyTask.doIt();
            } catch (IOException e) {
                throw new UpdateException(String.format(
                        "Can't copy %s to %s. This is required to update settings file to new format. %s",
                        copyTask.originalPath,
                        copyTask.targetPath,
                        e.getMessage()));
            }
        }

        // second, run updater to restructure modules
        FileSettings fileSettings = new FileSettings();
        // Site defaults are checked before the default settings file.
        List<String> siteDefaultsAndSettingsFiles = ImmutableList.of(
                fileSettings.getSiteDefaultsFilePath(),
                fileSettings.getDefaultSettingsFilePath()
        );

        // collecting updaters first
        for (String source : siteDefaultsAndSettingsFiles) {
            // needsUpdate parses the file and keeps the parsed objects inside this updater for its
            // doUpdate.
            MulticonfigurationSettingsUpdater u = new MulticonfigurationSettingsUpdater();
            u.setSettingsFilePath(source);
            if (u.needsUpdate()) {
                updaters.add(u);
            }
        }

        // running them after all needed updaters are collected
        for (MulticonfigurationSettingsUpdater u : updaters) {
            u.doUpdate();
        }
    }

    @Override
    public boolean isEarlyStage() {
        return true;
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }
}
