/*
 * Rewrites the default settings JSON so that string values "true" and "false" become booleans and
 * plain digit strings within int range become integers, recursing into nested objects and arrays.
 * needUpdate reads the file into jsonSource, builds a corrected copy in convertedSettings and
 * counts conversions; doUpdate only saves that copy. A few listed keys hold serialized values:
 * those backed by immutable registry keys with a gzip/base64 HashMap are expanded into plain JSON
 * objects. Counting checks the raw text, so a converted value counts only if the file wrote it as
 * a quoted string.
 */
package com.selsavio.updater;

import com.selsavio.cordage.config.FileSetting;
import com.selsavio.cordage.config.FileSettings;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.UpdateException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectJsonSettingsUpdate extends UpdateTask {
    final Logger log = Logger.getLogger(CorrectJsonSettingsUpdate.class);

    /**
     * Raw file text kept for isStringed to search.
     */
    private String jsonSource;
    /**
     * Corrected copy that doUpdate saves; only replaced when parsing and correction succeed.
     */
    private JSONObject convertedSettings;
    /**
     * Counts expanded map entries plus converted values that were quoted in the raw text;
     * needUpdate compares it with zero.
     */
    private int convertedCount = 0;

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        File file = new File(new FileSettings().getDefaultSettingsFilePath());
        // Reset so a count from an earlier check cannot trigger this one.
        convertedCount = 0;
        if (file.canRead()) {
            try {
                jsonSource = CoreUtil.readStringFromFile(file.getAbsolutePath());
                try {
                    JSONObject settings = new JSONObject(jsonSource);
                    convertedSettings = correctJSON(settings);
                } catch (JSONException e) {
                    // Parse problems are logged together with the full file text and fall through
                    // to the count check.
                    log.error("Could not parse settings file.", e);
                    log.error("'''" + jsonSource + "'''");
                } catch (IOException e) {
                    log.error("Could not parse property in settings file.", e);
                    log.error("'''" + jsonSource + "'''");
                }
            } catch (IOException e) {
                log.error("Could not read settings file!", e);
                // A read failure reports no update.
                return false;
            }

        }
        // E.g. a file holding one "flag": "true" entry gives a count of 1, so the update runs.
        return convertedCount > 0;
    }

    @Override
    public void doUpdate(CoreUpdater controller) throws UpdateException {
        FileSettings fileSettings = new FileSettings();
        try {
            fileSettings.saveJsonSettings(convertedSettings);
            log.info(String.format("Converted %s properties", convertedCount));
        } catch (IOException e) {
            log.error("Could not store converted settings file!", e);
        }
    }

    /**
     * Builds a new object rather than editing the input; keys are visited in the iterator's order.
     */
    private JSONObject correctJSON(@NotNull JSONObject object) throws JSONException, IOException {
        JSONObject converted = new JSONObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = object.get(key);

            // these settings are stored in serialized form and need special handling
            if (key.equals("dialog-options") ||
                    key.equals("dialog-options/BGS") ||
                    key.equals("thermal-print-dpi") ||
                    key.equals("com.selsavio.plugins.modules.uspsapi.UspsWarningForPostageShipments.Dialog") ||
                    key.equals("com.selsavio.printing.UpsThermal2844Warning") ) {
                // Listed keys holding JSON null are left out of the corrected output.
                if (object.isNull(key)) {
                    continue;
                }
                FileSetting setting = FileSetting.fromExternalObject(key, val);
                String internalName = setting.getInternalName();
                Object internalValue = setting.getInternalValue();
                RegistryKey registryKey = RegistryKey.forName(internalName);
                // Only immutable registry keys holding a gzip/base64 serialized HashMap are
                // unpacked into a plain JSON object, stored under the setting's own name; any other
                // value for these keys is kept as it is.
                if (setting.isBase64GzipSerialized() && registryKey != null && registryKey.isImmutable() && internalValue != null && internalValue instanceof HashMap) {
                    JSONObject jsonObject = new JSONObject();
                    // Map entries with a null value are skipped but still counted.
                    for (String mapKey : (Set<String>) ((HashMap) internalValue).keySet()) {
                        Object mapValue = ((HashMap) internalValue).get(mapKey);
                        if (mapValue != null) {
                            jsonObject.put(mapKey, mapValue);
                        }
                        convertedCount++;
                    }
                    converted.put(internalName, jsonObject);
                } else {
                    converted.put(key, val);
                }
                continue;
            }

            // Marks a boolean or int conversion, which is counted only when isStringed confirms
            // the source held it quoted.
            boolean convertable = false;
            if (val instanceof JSONObject) {
                val = correctJSON((JSONObject) val);
                converted.put(key, val);
            } else if (val instanceof JSONArray) {
                val = correctJSONArray((JSONArray) val);
                converted.put(key, val);
            } else if (val instanceof String && isBoolean((String) val)) {
                converted.put(key, Boolean.valueOf((String) val));
                convertable = true;
            } else if (val instanceof String && isNumber((String) val) && isIntLiteral((String) val)) {
                // isNumber accepts only digits; isIntLiteral keeps values beyond the int range or
                // with leading zeros as strings.
                converted.put(key, Integer.valueOf((String) val));
                convertable = true;
            } else if (val != null) {
                converted.put(key, val);
            }
            // val is still the original String here, since only objects and arrays are reassigned;
            // e.g. key "port" with value "80" counts only if the source contains "port": "80".
            if (convertable && isStringed(key, (String) val)) {
                convertedCount++;
            }
        }

        return converted;
    }

    /**
     * Looks for the exact text "key": "value" with one space after the colon; other spacing does
     * not match, leaving the conversion made but uncounted.
     */
    private boolean isStringed(String key, String value) {
        return jsonSource.contains(String.format("\"%s\": \"%s\"", key, value));
    }

    /**
     * Array elements get nested-object recursion and boolean conversion only; digit strings and
     * nested arrays are kept as they are, and nothing here increments the count.
     */
    private JSONArray correctJSONArray(JSONArray array) throws JSONException, IOException {
        JSONArray converted = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object val = array.get(i);
            if (val instanceof JSONObject) {
                val = correctJSON((JSONObject) val);
                converted.put(val);
            } else if (val instanceof String && isBoolean((String) val)) {
                converted.put(Boolean.valueOf((String) val));
            } else {
                converted.put(val);
            }
        }
        return converted;
    }

    private boolean isBoolean(String value) {
        return value.equals("true") || value.equals("false");
    }

    /**
     * Round-trip check: "42" parses and prints back as "42", so true; "007" prints as "7", so
     * false; "3000000000" overflows int, throws and gives false.
     */
    private boolean isIntLiteral(String value) {
        try {
            return String.valueOf(Integer.parseInt(value)).equals(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isNumber(String value) {
        // matches() requires the whole string to be one or more digits, so "-5", "1.5" and ""
        // fail.
        Pattern pattern = Pattern.compile("\\b\\d+\\b");
        return pattern.matcher(value).matches();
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
