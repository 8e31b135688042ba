/*
 * Reads and writes the OrderMotion module's settings, all kept on the export module instance. The
 * account counts as configured only when the HTTPBizID is set and non-empty, and boolean options
 * are stored as true or false.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;

public class OrderMotionSettings {
	private static OrderMotionExportModule instance = OrderMotionExportModule.getInstance();
	
	@NotNull private static String PREF_HTTP_BIZ_ID        = "HTTP_BIZ_ID";
	private static String PREF_IMPORT_ITEM_ATTR   = "IMPORT_ITEM_ATTR";
	private static String PREF_IMPORT_ITEM_WEIGHT = "IMPORT_ITEM_WEIGHT";
	private static String PREF_USE_IMPORTED_WEIGHT= "USE_IMPORTED_WEIGHT";
	
	/**
	 * Unlike the other options, item weight goes through an accessor that converts the stored
	 * setting to a DBBoolean.
	 */
	private static PropertyAccessor<DBBoolean> importItemWeightProperty =
			new SettingPropertyAccessor(PREF_IMPORT_ITEM_WEIGHT).withConversionTo(DBBoolean.class);

	public static boolean doesImportItemWeight() {
		// An unset value reads as false.
		return importItemWeightProperty.getValue(instance).booleanValue(false);
	}

	public static void setImportItemWeight(boolean value) {
		importItemWeightProperty.setValue(instance, DBBoolean.of(value));
	}

	public static boolean doesUseImportedWeight() {
		// Box weight import defaults to on: only a stored value other than true turns it off.
		return instance.getSetting(PREF_USE_IMPORTED_WEIGHT) == null
				|| "true".equals(instance.getSetting(PREF_USE_IMPORTED_WEIGHT));
	}
	
	public static String getHTTPBizId() {
		return instance.getSetting(PREF_HTTP_BIZ_ID);
	}
	
	public static boolean getImportItemAttr() {
		// Attribute import defaults to off: only a stored true turns it on.
		return "true".equals(instance.getSetting(PREF_IMPORT_ITEM_ATTR));
	}
	
	public static boolean isConfigured() {
		final String bizID = instance.getSetting(PREF_HTTP_BIZ_ID);
		return !(bizID == null || bizID.equals(""));
	}
	
	public static void setHTTPBizId(String bizID) {
		instance.setSetting(PREF_HTTP_BIZ_ID, bizID);
	}
	
	public static void setImportItemAttr(boolean importItemAttr) {
		instance.setSetting(PREF_IMPORT_ITEM_ATTR, importItemAttr ? "true" : "false");	
	}

	public static void setUseImportedWeight(boolean useImportedWeight) {
		instance.setSetting(PREF_USE_IMPORTED_WEIGHT, useImportedWeight ? "true" : "false");
	}
}
