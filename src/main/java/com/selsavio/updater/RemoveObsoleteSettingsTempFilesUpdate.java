/*
 * Re-saves the default settings file through FileSettings when it lacks a "saved-by-build" key.
 * needUpdate parses the file and keeps the object in the settings field, and doUpdate writes that
 * same object back with saveJsonSettings, so it needs a successful needUpdate first. A save
 * failure is rethrown as a RuntimeException.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.UpdateException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RemoveObsoleteSettingsTempFilesUpdate extends UpdateTask {
    private static Logger trace =  Logger.getLogger("trace");
    FileSettings fileSettings = new FileSettings();
    JSONObject settings = null;

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        //check if settings file was saved without a "saved-by-build" record
        String settingsFile = fileSettings.getDefaultSettingsFilePath();
        // No settings file means nothing to re-save.
        if (!new File(settingsFile).exists()) return false;
        try {
            String jsonSource = CoreUtil.readStringFromFile(settingsFile);
            settings = new JSONObject(jsonSource); //keep it here - we'll reuse it in update
            // Only the key's presence is checked; its value is not read.
            return !settings.has("saved-by-build");
        } catch (Exception e) {
            // Read or parse errors are logged and reported as no update.
            trace.error("Unable to read application settings for update check.", e);
            return false;
        }
    }

    @Override
    public void doUpdate(CoreUpdater controller) throws UpdateException {
        try {
            trace.info("Looks like application settings were saved with an older build that didn't handle settings temp" +
                    "filesproperly, resaving settings to clean up obsolete tempfiles.");
            fileSettings.saveJsonSettings(settings);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, with the original as its cause.
            throw new RuntimeException("Unable to save application settings!", e);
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
