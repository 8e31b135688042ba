/*
 * Names each stored setting and gives its default value. The constructor derives the stored name
 * from the constant, and forName maps a stored name back to its key. newDefaultValue hands out
 * defaults: mutable maps and lists are copied on each call, while Guava immutable collections and
 * plain values are shared as they are. The runtime type of a default sets the type of that
 * setting's values.
 */
package com.selsavio.cordage.config;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The keys of the program's settings. Each key has the name it is stored under in the settings
 * file and a default value, which also tells the type of its values.
 */
public enum RegistryKey
{
	ACCOUNTS_PAGE_SKIPPED(Boolean.FALSE),
	ADDRESSBOOK_IMPORT_FORMAT(""),
	CHARGES_SNH_METHOD("imported"),
	CHARGES_SUBTOTAL_METHOD("imported"),
	CHARGES_TAX_METHOD("imported"),
	CHARGES_TOTAL_METHOD("imported"),
	/**
	 * Each HashMap default is one object made at class load. newDefaultValue copies it, so callers
	 * never write into it.
	 */
	COLUMN_MEMORY(new HashMap<String, Integer>()),
	COMBO_MEMORY(new HashMap<String, Integer>()),
	CONTAINER_DIALOG_PROMPT(Boolean.TRUE),
	/**
	 * The literal is a Long, so this setting's values are Long. DATABASE_PORT uses a plain int
	 * literal and so is an Integer.
	 */
	CREATE_ORDER_NUMBER(1L),
	CREATE_ORDER_PREFIX(""),
	DATABASE_PORT(3307),
	/**
	 * A null default carries no type: newDefaultValue returns null, and isImmutable is false.
	 */
	EMAIL_SMTP_SERVER_HOST(null),
	EMAIL_SMTP_SERVER_PASSWORD(null),
	EMAIL_SMTP_SERVER_PORT(null),
	EMAIL_SMTP_SERVER_USER(null),
	EXPRESS1_OPTIN_NEXTTIME(0L),
	FILE_DIALOG_MEMORY(new HashMap<String, String>()),
	INSPECTOR_MODEL_ROWS(new HashMap<String, ArrayList<String>>()),
	INSPECTOR_STATE(new HashMap<Integer, Object>()),
	/**
	 * A Guava immutable default makes isImmutable true, so this same instance is returned every
	 * time and can only be replaced, never changed.
	 */
	LAST_IMPORT_TRUE_IDS(ImmutableList.of()),
	LAST_PRODUCT_IMPORT_TIME(0L),
	LENGTH_UNITS("IN"),
	MYSQL_SHUTDOWN_TIMEOUT(30000),
	MYSQL_STARTUP_TIMEOUT(60000),
	NETWORK_NODE_ID_TO_NAME(ImmutableMap.of()),
	NETWORK_NODE_TO_COLOR(ImmutableMap.of()),
	NETWORK_SERVER_TCP_PORT(54555),
	NETWORK_SERVER_UDP_PORT(54777),
	NETWORK_TIMEOUT(30000),
	ODBC_RESULT_BY_INDEX(Boolean.FALSE),
	OLDEST_BACKUP_TIME(0L),
	OPTIONS_ADD_BOX_WEIGHT(Boolean.FALSE),
	/**
	 * This default is a Float (0f), while TAX_RATE_DEFAULT_RATE's is a Double (0d). Code reading
	 * these must use the matching type.
	 */
	OPTIONS_BOX_WEIGHT(0f),
	OPTIONS_CALCULATE_SH(Boolean.FALSE),
	OPTIONS_DISABLE_PARALLEL_PRINT(Boolean.FALSE),
	OPTIONS_DISABLE_PRINT_PRICE(Boolean.FALSE),
	OPTIONS_HANDLING_MARKUP_MONEY("0.00"),
	ORDERS_LAST_CSV_IMPORT_TYPE(""),
	ORDERS_LAST_XML_IMPORT_TYPE(""),
	ORDERS_PANEL_DEFAULT_IMPORT_DIR(""),
	ORDERS_PANEL_IMPORT_TYPE(""),
	ORDERS_PANEL_OVERWRITE(Boolean.FALSE),
	PRINT_BLACK_AND_WHITE(Boolean.FALSE),
	PRINT_FORCE_DPI(Boolean.FALSE),
	PRODUCT_DEFAULT_IMPORT_FOLDER(""),
	READYCLOUD_ACTIVATION_DIALOG_SHOWN(""),
	READYCLOUD_BACKUPINFO_DIALOG_NEXTTIME(0L),
	READYCLOUD_BACKUPINFO_DIALOG_SHOWN(""),
	READYCLOUD_LOGIN(""),
	READYCLOUD_SIGNUP_NEXTTIME(0L),
	READYCLOUD_TEST_MODE(Boolean.FALSE),
	READYCLOUD_TOKEN(""),
	READYCLOUD_USER_COMPANY_ID(0L),
	RECIPES_AUTOMATIC(new HashMap<String, Boolean>()),
	SASH_FORM_MEMORY(new HashMap<String, ArrayList<Integer>>()),
	SETTINGS_DEFAULT_SHIP_TYPE(""),
	SETTINGS_DEFAULT_SHIP_VIA(""),
	SETTINGS_FORM_ITEM_SORT(Preferences.FormItemSort.NONE),
	SETTINGS_FORM_NAME(Preferences.FormNamingStyle.ORDER_NUMBER),
	SETTINGS_FORM_REFERENCE_BARCODE(Preferences.ReferenceBarcodeContent.PRIMARY_ID),
	SETTINGS_FORM_STYLE(""),
	SETTINGS_LOGO_CACHE(""),
	SETTINGS_LOGO_PATH(""),
	SETTINGS_ORDER_MESSAGE(""),
	SETTINGS_ORDER_MESSAGE_OVERRIDE(Boolean.FALSE),
	SETTINGS_ORDER_TERMS_OVERRIDE(Boolean.FALSE),
	/**
	 * An ArrayList default, which newDefaultValue copies into a new ArrayList.
	 */
	SETTINGS_ORIGINS(new ArrayList<Object>()),
	SETTINGS_REFERENCE_2_DEFAULT(ReferenceDefaultContent.NONE),
	SETTINGS_REFERENCE_DEFAULT(ReferenceDefaultContent.ORDER_NUMBER),
	SETTINGS_TERMS(""),
	SMART_SEARCHES(ImmutableList.of()),
	SWT_ABSTRACT_TABLE_STATE_COLUMNS(new HashMap<String, ArrayList<String>>()),
	SWT_ABSTRACT_TABLE_STATE_SORT(new HashMap<String, List<Object>>()),
	THERMAL_BYPASS_JASPER(Boolean.FALSE),
	THERMAL_PRINT_DPI(203),
	VIEW_CONTROLLER_OPEN_COUNT(new HashMap<String, Integer>()),
	WEIGHT_UNITS("LBS"),
	WINDOW_MEMORY(ImmutableMap.of()),
	ACTIVE_SHIP_ORIGIN_INDEX(0),
	ALWAYS_OVERRIDE_SHIP_ORIGIN(Boolean.FALSE),
	AUTO_FILL_PHONE_NUMBER(Boolean.FALSE),
	AUTO_IMPORT_ENABLED(Boolean.FALSE),
	BOX_DESCRIPTION_FILLING_OPTION(""),
	CREATE_ORDER_LAST_SELECTED_COUNTRY(""),
	DECLARED_VALUE_FILLING_OPTION(""),
	DEFAULT_CONTENT_TYPE(""),
	DIALOG_OPTIONS(ImmutableMap.of()),
	DISPLAY_IMPORTED_ORDERS(Boolean.FALSE),
	DONT_AUTO_PRINT(Boolean.FALSE),
	GENERATE_ORDER_NUMBER_CURRENT(1),
	IMPORT_AS_RESIDENTIAL_BY_DEFAULT(Boolean.FALSE),
	LINKED_ORDERS_SECTION_ENABLE_UPDATE(Boolean.FALSE),
	NETWORK_CLIENTS_PASSWORD(""),
	PACKING_SLIP_ORDER_NUMBER(""),
	PREFERRED_SERVER_ADDRESS(""),
	PREFERRED_SERVER_NAME(""),
	PRINT_SETUP(null),
	READYCLOUD_ENABLED(Boolean.TRUE),
	SHOW_AUTOMATIC_ZIP_CODE_CORRECTIONS(Boolean.TRUE),
	SOCKS_PROXY(""),
	TAX_RATE_CALC_METHOD(Preferences.TaxRateCalculationMethod.DEFAULT_RATE),
	TAX_RATE_DEFAULT_RATE(0d),
	TAX_RATE_METHOD(Preferences.TaxRateBasis.SHIP_TO),
	TEST_EMAIL_ADDRESS(""),
	READYCLOUD_ENDPOINT("https://www.readycloud.com"),
	READYCLOUD_TEST_ENDPOINT(""),
	READYCLOUD_CLIENT_KEY("YOUR_CLIENT_KEY"),
	READYCLOUD_TEST_CLIENT_KEY("YOUR_TEST_CLIENT_KEY"),
	;

	@NotNull
	private final String name;
	@Nullable
	private final Object defaultValue;

	/**
	 * Runs once per constant when the enum class loads. The default is kept by reference, not
	 * copied.
	 */
	RegistryKey(@Nullable Object defaultValue)
	{
		// name() is the enum constant's identifier, not this field. For example, DATABASE_PORT
		// becomes database-port. The constants are all upper case, so each one gets a distinct
		// stored name.
		this.name = name().toLowerCase().replace('_', '-');
		this.defaultValue = defaultValue;
	}

	/**
	 * The name the key is stored under, e.g. "swt-abstract-table-state-columns".
	 */
	@NotNull
	public String getName()
	{
		return name;
	}

	/**
	 * The key stored under the given name, or null.
	 */
	@Nullable
	public static RegistryKey forName(@Nullable String name)
	{
		// Linear scan over every constant. A null or unknown name matches nothing, because equals
		// against null is false, and the method returns null.
		for (RegistryKey key : values()) {
			if (key.name.equals(name))
				return key;
		}
		return null;
	}

	/**
	 * True when the key's values are immutable collections, which are shared and replaced, never
	 * changed in place.
	 */
	public boolean isImmutable()
	{
		// ImmutableMap is tested separately because it does not extend ImmutableCollection. A null
		// default matches neither test.
		return defaultValue instanceof ImmutableCollection || defaultValue instanceof ImmutableMap;
	}

	/**
	 * A default value of the key; a mutable collection is a new copy each time.
	 */
	@Nullable
	Object newDefaultValue()
	{
		// The isImmutable checks matter here: Guava collections are also Maps or Collections, and
		// without the checks they would be copied into mutable ones. For example, COLUMN_MEMORY
		// yields a fresh HashMap on every call.
		if (defaultValue instanceof Map && !isImmutable())
			return new HashMap<Object, Object>((Map<?, ?>)defaultValue);
		// Any other mutable Collection default, such as SETTINGS_ORIGINS, becomes a new ArrayList
		// copy.
		if (defaultValue instanceof Collection && !isImmutable())
			return new ArrayList<Object>((Collection<?>)defaultValue);
		// Immutable collections, boxed numbers, booleans, strings, enum values and null are all
		// returned as the one stored instance.
		return defaultValue;
	}

	/**
	 * Returns the stored instance itself, without the copy that newDefaultValue makes. Changing a
	 * mutable map obtained here would change every later default.
	 */
	@Nullable
	Object getDefaultValue()
	{
		return defaultValue;
	}
}
