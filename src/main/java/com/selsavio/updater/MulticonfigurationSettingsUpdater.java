/*
 * Converts one settings JSON file so that every value under its "modules" key is wrapped in a
 * single-element array, after writing a backup copy. needsUpdate must run first: it reads and
 * parses the file and caches the root and modules objects that doUpdate edits and writes back.
 * Only the first module is inspected; the file needs an update when that value is not a JSONArray.
 * Read or parse errors, or a missing "modules" object, give false.
 */
package com.selsavio.updater;

import com.selsavio.cordage.util.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MulticonfigurationSettingsUpdater {

    private static final Logger log = Logger.getLogger(MulticonfigurationSettingsUpdater.class);

    /**
     * Full path to JSON file containing settings
     */
    private String settingsFilePath;
    /**
     * Both set by needsUpdate; modules is the nested object inside rootObject, so edits to it show
     * up when rootObject is written.
     */
    private JSONObject rootObject;
    private JSONObject modules;

    public void setSettingsFilePath(String settingsFilePath) {
        this.settingsFilePath = settingsFilePath;
    }

    public boolean needsUpdate() {
        try {
            String jsonString = CoreUtil.readStringFromFile(settingsFilePath);
            rootObject = new JSONObject(jsonString);
            // Throws JSONException when "modules" is missing or not an object, which is caught
            // below as false.
            modules = rootObject.getJSONObject("modules");
            if (modules.length() > 0) {
                Iterator iterator = modules.keys();
                iterator.hasNext();
                Object key = iterator.next();
                Object firstModuleSettings = modules.get(key.toString());

                // E.g. {"modules":{"a":{"x":1}}} gives true, while {"modules":{"a":[{"x":1}]}}
                // gives false.
                return !(firstModuleSettings instanceof JSONArray);

            }

        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    /**
     * A failed backup is logged but the rewrite still goes ahead.
     */
    public void doUpdate() {
        try {
            createBackup();
        } catch (IOException e) {
            log.error("Can't create backup.");
        }

        Iterator keysIterator = modules.keys();
        while (keysIterator.hasNext()) {
            String key = (String)keysIterator.next();
            try {
                // A module value that is not an object, such as one already in an array, throws
                // here and stops the update before anything is written.
                JSONObject moduleSettings = modules.getJSONObject(key);
                JSONArray moduleArray = new JSONArray();
                moduleArray.put(moduleSettings);
                modules.put(key, moduleArray);
            } catch (JSONException e) {
                log.error(String.format("Settings format in file %s seems to be invalid. JSON Error: %s. Update is cancelled.", settingsFilePath, e));
                return;
            }  // catch just to spot corrupted format of settings file
        }

        try {
            // Overwrites the original file, indenting two spaces per level.
            CoreUtil.writeFile(new File(settingsFilePath), rootObject.toString(2).getBytes());
        } catch (IOException e) {
            log.error(String.format("Can't write file %s", settingsFilePath), e);
        } catch (JSONException e) {
            log.error(String.format("Unable to convert JSON Object to string"), e);
        }
    }

    private void createBackup() throws IOException {
        String backupPath = getBackupFilePathFor(settingsFilePath);
        FileUtils.copyFile(new File(settingsFilePath), new File(backupPath));
    }

    /**
     * Replaces every ".json" in the path, e.g. "lib/settings.json" becomes
     * "lib/settings-backup.json".
     */
    public static String getBackupFilePathFor(@NotNull String filePath) {
        return filePath.replace(".json", "-backup.json");
    }


}
