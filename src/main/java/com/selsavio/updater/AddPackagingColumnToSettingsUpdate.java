/*
 * Appends a "Packaging" column to the saved column list of the product table in the default
 * settings JSON file, at most once. needUpdate reads and parses the file into the settings field.
 * doUpdate edits that same object, sets the product-packaging-column-added flag and saves it
 * through FileSettings, so it depends on a prior successful needUpdate. Errors in either phase are
 * logged as warnings and not rethrown.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.UpdateException;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddPackagingColumnToSettingsUpdate extends UpdateTask {
    final Logger log = Logger.getLogger(AddPackagingColumnToSettingsUpdate.class);

    /**
     * Parsed settings from the last needUpdate; stays null when the file was unreadable.
     */
    private JSONObject settings;

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        File file = new File(new FileSettings().getDefaultSettingsFilePath());
        // A missing or unreadable file gives false without any log entry.
        if (file.canRead()) {
            try {
                String jsonSource = CoreUtil.readStringFromFile(file.getAbsolutePath());
                settings = new JSONObject(jsonSource);

                // Only settings that already store a column list for the product table are
                // touched; otherwise no update is reported.
                boolean neededFieldsExists = settings.has("swt-abstract-table-state-columns") &&
                        settings.getJSONObject("swt-abstract-table-state-columns").has("com.selsavio.ui.products.ProductController.productTable");

                // Flag absent or false means update needed; a flag value that getBoolean cannot
                // read throws, is caught below and gives false.
                return neededFieldsExists && (!settings.has("product-packaging-column-added")
                        || settings.getBoolean("product-packaging-column-added") == false);

            } catch (Exception ex) {
                log.warn("Failed to add Packaging column to Product table", ex);
            }
        }
        return false;
    }


    @Override
    public void doUpdate(CoreUpdater controller) throws UpdateException {
        // modify column list
        // set flag into settings json object
        // render back to file
        try {
            JSONObject columnsSettings = settings.getJSONObject("swt-abstract-table-state-columns");
            JSONArray productColumnSettings = columnsSettings.getJSONArray("com.selsavio.ui.products.ProductController.productTable");
            // JSONArray.put appends, so "Packaging" becomes the last saved column.
            productColumnSettings.put("Packaging");
            // The flag is saved with the same object, so the next needUpdate sees it and returns
            // false.
            settings.put("product-packaging-column-added", true);

            FileSettings fileSettings = new FileSettings();
            fileSettings.saveJsonSettings(settings);

        } catch (Exception ex) {
            log.warn("Failed to add Packaging column to Product table", ex);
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
