package com.selsavio.cordage.config;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.DeclaredValueOption;
import com.selsavio.orders.GeneralDescriptionOption;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.orders.PackingSlipOrderNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's settings, each kept under a RegistryKey, read from and written to the settings
 * files. Every change posts "PreferenceDidChangeNotification" with the key as its object; loading
 * posts "SettingsDidReloadNotification". With auto save on, every change is written at once.
 */
public abstract class Preferences
{
	private static final Logger log = Logger.getLogger(Preferences.class);

	public static final String PreferenceDidChangeNotification = "PreferenceDidChangeNotification";
	public static final String SettingsDidReloadNotification = "SettingsDidReloadNotification";

	/**
	 * The settings entry holding the module configurations, by module id.
	 */
	private static final String MODULES = "modules";

	/**
	 * How the forms saved as PDF are named.
	 */
	public enum FormNamingStyle
	{
		ORDER_NUMBER("Order Number"),
		PRIMARY_ID("Primary ID");

		private final String displayName;

		FormNamingStyle(String displayName)
		{
			this.displayName = displayName;
		}

		@Override
		public String toString()
		{
			return displayName;
		}
	}

	/**
	 * How the items on a packing list are sorted.
	 */
	public enum FormItemSort
	{
		NONE("As Imported"),
		PART_NUMBER("Part Number"),
		DESCRIPTION("Description");

		private final String displayName;

		FormItemSort(String displayName)
		{
			this.displayName = displayName;
		}

		@Override
		public String toString()
		{
			return displayName;
		}
	}

	/**
	 * What the reference barcode of a form holds.
	 */
	public enum ReferenceBarcodeContent
	{
		PRIMARY_ID,
		ORDER_NUMBER,
		TRACKING_NUMBER,
	}

	/**
	 * Whether tax is the default rate or taken from the state tax table.
	 */
	public enum TaxRateCalculationMethod
	{
		DEFAULT_RATE,
		TAX_TABLE,
	}

	/**
	 * Which address's state chooses the tax rate.
	 */
	public enum TaxRateBasis
	{
		SHIP_TO,
		BILL_TO,
	}

	protected static Preferences instance;

	@Nullable
	protected byte[] optionsCachedLogo;

	@NotNull
	private final FileSettings backer;
	/**
	 * The values that were set or loaded.
	 */
	private final Map<RegistryKey, Object> values = new EnumMap<RegistryKey, Object>(RegistryKey.class);
	/**
	 * Default values of mutable collection keys handed out, so changes made to them in place are
	 * kept.
	 */
	private final Map<RegistryKey, Object> defaults = new EnumMap<RegistryKey, Object>(RegistryKey.class);
	/**
	 * Entries of the settings files that are no key of this program, written back unchanged.
	 */
	private final Map<String, Object> otherEntries = new LinkedHashMap<String, Object>();
	/**
	 * Module configurations by module id, each a list of name/value maps.
	 */
	private final Map<String, List<Map<String, String>>> modules = new LinkedHashMap<String, List<Map<String, String>>>();
	/**
	 * Module-wide values of modules without configurations, by module id; kept apart so they make
	 * no configuration (no account) of their own, and stored as one object instead of a list.
	 */
	private final Map<String, Map<String, String>> moduleValues = new LinkedHashMap<String, Map<String, String>>();
	/**
	 * Volatile because it is read outside the lock by the setters.
	 */
	private volatile boolean autoSave = false;
	/**
	 * The state of the settings files when they were last read or written here.
	 */
	@Nullable
	private volatile String filesStamp;

	public Preferences(@NotNull FileSettings inBacker)
	{
		this.backer = inBacker;
	}

	/**
	 * The program's preferences.
	 */
	@NotNull
	public static Preferences getInstance()
	{
		// Read once so the test and the return see the same value.
		Preferences p = instance;
		if (p == null)
			p = PreferencesProvider.getInstance().getPreferences();
		if (p == null)
			throw new IllegalStateException("The preferences are not loaded yet.");
		return p;
	}

	@Nullable
	public static Object get(@NotNull RegistryKey key)
	{
		return getInstance().getValue(key);
	}

	public static boolean getBool(@NotNull RegistryKey key)
	{
		return Boolean.TRUE.equals(get(key));
	}

	/**
	 * Sets the value of the key; null removes it, so the default applies again.
	 */
	public static void put(@NotNull RegistryKey key, @Nullable Object value)
	{
		getInstance().setValue(key, value);
	}

	/**
	 * True when the key has a value of its own, not its default.
	 */
	public static boolean isSet(@NotNull RegistryKey key)
	{
		return getInstance().hasValue(key);
	}

	private synchronized boolean hasValue(@NotNull RegistryKey key)
	{
		// A key set to a value equal to its default still counts as set.
		return values.get(key) != null;
	}

	/**
	 * The value of the key, or its default.
	 */
	@Nullable
	public synchronized Object getValue(@NotNull RegistryKey key)
	{
		if (values.containsKey(key))
			return values.get(key);
		if (defaults.containsKey(key))
			return defaults.get(key);
		// newDefaultValue gives a new object for mutable defaults. It is kept so changes made to
		// it in place stay and are saved by toJson. A default that is the shared getDefaultValue
		// object is not kept.
		Object d = key.newDefaultValue();
		if (d != key.getDefaultValue())
			defaults.put(key, d);
		return d;
	}

	public void setValue(@NotNull RegistryKey key, @Nullable Object value)
	{
		boolean changed;
		synchronized (this) {
			// A key never read compares with null here. Setting it to its default therefore still
			// counts as a change.
			Object old = values.containsKey(key) ? values.get(key) : defaults.get(key);
			// A collection changed in place and set again is the same object as before.
			changed = !Objects.equal(old, value) || (value == old && isMutableCollection(value));
			// Both maps are cleared so the next getValue builds a fresh default.
			if (value == null) {
				values.remove(key);
				defaults.remove(key);
			} else {
				values.put(key, value);
			}
		}
		// Notification and saving happen outside the lock, so listeners run without it held.
		if (changed)
			NotificationCenter.defaultCenter().postNotification(PreferenceDidChangeNotification, key);
		if (autoSave)
			save();
	}

	private static boolean isMutableCollection(@Nullable Object value)
	{
		return (value instanceof Map && !(value instanceof ImmutableMap))
			|| (value instanceof Collection && !(value instanceof ImmutableCollection));
	}

	/**
	 * Turning auto save on first reads the settings files again if they were written elsewhere
	 * since they were read (by the settings updates at start), so the next save keeps those
	 * changes.
	 */
	public void setAutoSave(boolean autoSave)
	{
		// A null stamp means the files were never read or written here, and nothing is reloaded.
		if (autoSave && !this.autoSave && filesStamp != null && !filesStamp.equals(backer.getFilesStamp()))
			load();
		this.autoSave = autoSave;
	}

	/**
	 * Reads the settings files over the current values.
	 */
	public void load()
	{
		try {
			// The stamp is taken before reading. A write during the read then leaves a different
			// stamp, and setAutoSave reads again instead of missing it.
			filesStamp = backer.getFilesStamp();
			load(backer.loadJsonSettings());
		} catch (IOException e) {
			log.error("Unable to read the settings", e);
		} catch (JSONException e) {
			log.error("Unable to read the settings", e);
		}
	}

	/**
	 * Reads settings in the form of the settings file over the current values, then posts
	 * "SettingsDidReloadNotification".
	 */
	public void load(@NotNull JSONObject root) throws JSONException, IOException
	{
		synchronized (this) {
			// Keys absent from root keep their current values; loading merges, it does not
			// replace.
			Iterator<?> keys = root.keys();
			while (keys.hasNext()) {
				String name = (String)keys.next();
				Object external = root.get(name);
				if (MODULES.equals(name)) {
					loadModules(external);
					continue;
				}
				FileSetting setting;
				try {
					setting = FileSetting.fromExternalObject(name, external);
				} catch (IOException e) {
					log.error("Unable to read setting " + name, e);
					continue;
				}
				RegistryKey key = RegistryKey.forName(setting.getInternalName());
				if (key == null) {
					// Kept under the name and value as read, "/BGS" included, so toJson writes
					// them back unchanged.
					otherEntries.put(name, external);
					continue;
				}
				// convert gives null for an unreadable number or an unknown enum name. The key is
				// then removed and its default applies.
				Object value = convert(key, setting.getInternalValue());
				if (value == null) {
					values.remove(key);
				} else {
					values.put(key, value);
				}
				// The cached default is dropped so getValue returns the loaded value, or builds a
				// new default.
				defaults.remove(key);
			}
		}
		NotificationCenter.defaultCenter().postNotification(SettingsDidReloadNotification, this);
	}

	private void loadModules(@Nullable Object external) throws JSONException
	{
		// Any other form of the modules entry is ignored, and the module data already held stays.
		if (!(external instanceof JSONObject))
			return;
		JSONObject o = (JSONObject)external;
		Iterator<?> ids = o.keys();
		while (ids.hasNext()) {
			String id = (String)ids.next();
			Object configs = o.get(id);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// An array replaces the module's configurations and drops its module-wide values. An
			// object sets the module-wide values and leaves the configurations. Any other value
			// leaves the module with no configurations.
			if (configs instanceof JSONArray) {
				moduleValues.remove(id);
				JSONArray a = (JSONArray)configs;
				for (int i = 0; i < a.length(); i++) {
					// Elements that are not objects are skipped.
					if (a.get(i) instanceof JSONObject)
						list.add(toStringMap((JSONObject)a.get(i)));
				}
			} else if (configs instanceof JSONObject) {
				moduleValues.put(id, toStringMap((JSONObject)configs));
				continue;
			}
			modules.put(id, list);
		}
	}

	@NotNull
	private static Map<String, String> toStringMap(@NotNull JSONObject o) throws JSONException
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		Iterator<?> names = o.keys();
		while (names.hasNext()) {
			String n = (String)names.next();
			// JSON nulls are skipped. Numbers and booleans become text: 5 gives "5" and true gives
			// "true".
			if (!o.isNull(n))
				map.put(n, o.get(n).toString());
		}
		return map;
	}

	/**
	 * Turns a value read from the settings file into the type of the key's default.
	 */
	@Nullable
	private static Object convert(@NotNull RegistryKey key, @Nullable Object value)
	{
		if (value == null)
			return null;
		Object d = key.getDefaultValue();
		try {
			// From text, anything but "true" (in any case) reads as false.
			if (d instanceof Boolean)
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			// Numbers are narrowed: 2.9 gives 2, and a long out of int range wraps.
			if (d instanceof Integer)
				return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString().trim());
			if (d instanceof Long)
				return value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString().trim());
			if (d instanceof Float)
				return value instanceof Number ? ((Number)value).floatValue() : Float.valueOf(value.toString().trim());
			if (d instanceof Double)
				return value instanceof Number ? ((Number)value).doubleValue() : Double.valueOf(value.toString().trim());
			if (d instanceof String)
				return value.toString();
			if (d instanceof Enum) {
				// A serialized entry already holds the enum itself. Text is matched by name, and
				// an unknown name gives null.
				if (((Enum<?>)d).getDeclaringClass().isInstance(value))
					return value;
				return enumValue(((Enum<?>)d).getDeclaringClass(), value.toString());
			}
		} catch (NumberFormatException e) {
			log.warn("Invalid value " + value + " of setting " + key.getName());
			return null;
		}
		// Immutable keys get immutable copies, with nulls dropped. Other maps and lists get
		// mutable copies so they can be changed in place.
		if (key.isImmutable())
			return FileSetting.toImmutable(value);
		if (value instanceof Map || value instanceof List)
			return FileSetting.toMutable(value);
		return value;
	}

	@Nullable
	private static Object enumValue(@NotNull Class<?> type, @Nullable String name)
	{
		// The name must match exactly, case included. A null name matches nothing.
		for (Object constant : type.getEnumConstants()) {
			if (((Enum<?>)constant).name().equals(name))
				return constant;
		}
		return null;
	}

	/**
	 * Writes the settings to the user's settings file.
	 */
	public void save()
	{
		try {
			// toJson runs under this object's lock; the file is written after it is released.
			backer.saveJsonSettings(toJson());
			filesStamp = backer.getFilesStamp();
		} catch (IOException e) {
			log.error("Unable to save the settings", e);
		}
	}

	/**
	 * The settings in the form of the settings file, as UTF-8 text.
	 */
	@NotNull
	public byte[] getSerialized()
	{
		try {
			// Unlike saveJsonSettings, this adds no build mark.
			return toJson().toString(2).getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IllegalStateException("Unable to serialize the settings", e);
		}
	}

	@NotNull
	private synchronized JSONObject toJson()
	{
		JSONObject root = new JSONObject();
		try {
			// Written first, so a setting of this program under the same name replaces the entry.
			for (Map.Entry<String, Object> e : otherEntries.entrySet())
				root.put(e.getKey(), e.getValue());
			for (Map.Entry<RegistryKey, Object> e : values.entrySet()) {
				FileSetting setting = FileSetting.fromInternalValue(e.getKey().getName(), e.getValue());
				try {
					root.put(setting.getExternalName(), setting.getExternalValue());
				} catch (IOException ex) {
					log.error("Unable to store setting " + e.getKey().getName(), ex);
				}
			}
			for (Map.Entry<RegistryKey, Object> e : defaults.entrySet()) {
				// A cached default is written only once it differs from the key's default. An
				// untouched one is left out, so a later change of the default still applies.
				if (values.containsKey(e.getKey()) || Objects.equal(e.getValue(), e.getKey().getDefaultValue()))
					continue;
				FileSetting setting = FileSetting.fromInternalValue(e.getKey().getName(), e.getValue());
				try {
					root.put(setting.getExternalName(), setting.getExternalValue());
				} catch (IOException ex) {
					log.error("Unable to store setting " + e.getKey().getName(), ex);
				}
			}
			if (!modules.isEmpty() || !moduleValues.isEmpty()) {
				JSONObject m = new JSONObject();
				// Module-wide values are written as an object. A module with an empty
				// configuration list is written only in that form, so it reads back the same.
				for (Map.Entry<String, Map<String, String>> e : moduleValues.entrySet())
					m.put(e.getKey(), new JSONObject(e.getValue()));
				for (Map.Entry<String, List<Map<String, String>>> e : modules.entrySet()) {
					if (e.getValue().isEmpty() && moduleValues.containsKey(e.getKey()))
						continue;
					JSONArray configs = new JSONArray();
					for (Map<String, String> config : e.getValue())
						configs.put(new JSONObject(config));
					m.put(e.getKey(), configs);
				}
				root.put(MODULES, m);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Unable to serialize the settings", e);
		}
		return root;
	}

	/* Modules */

	/**
	 * The value of a module's own setting: the value stored under the name in the first of the
	 * module's configurations that holds it, else its module-wide value, or null.
	 */
	@Nullable
	public synchronized String getModuleValue(@NotNull String moduleId, @NotNull String name)
	{
		// Configurations are searched in order, and the first one holding the name wins.
		List<Map<String, String>> configs = modules.get(moduleId);
		if (configs != null) {
			for (Map<String, String> config : configs) {
				String value = config.get(name);
				if (value != null)
					return value;
			}
		}
		Map<String, String> wide = moduleValues.get(moduleId);
		return wide != null ? wide.get(name) : null;
	}

	/**
	 * Sets a value in every stored configuration of a module; null removes it. A module without
	 * configurations holds it as a module-wide value, which configurations added later take on.
	 */
	public void setModuleValue(@NotNull String moduleId, @NotNull String name, @Nullable String value)
	{
		synchronized (this) {
			List<Map<String, String>> configs = modules.get(moduleId);
			// An empty list counts as having no configurations.
			if (configs == null || configs.isEmpty()) {
				Map<String, String> wide = moduleValues.get(moduleId);
				if (wide == null) {
					// Removing a value where nothing is stored creates no entry. The return also
					// skips saving.
					if (value == null)
						return;
					wide = new LinkedHashMap<String, String>();
					moduleValues.put(moduleId, wide);
				}
				// Wrapping the module-wide map lets the loop below write into it.
				configs = Collections.singletonList(wide);
			}
			for (Map<String, String> config : configs) {
				if (value == null)
					config.remove(name);
				else
					config.put(name, value);
			}
		}
		if (autoSave)
			save();
	}

	/**
	 * The stored configurations of a module in their order; for a module with accounts, one for
	 * each account.
	 */
	@NotNull
	public synchronized List<ModuleConfiguration> getModuleConfigurations(@NotNull String moduleId)
	{
		List<ModuleConfiguration> result = new ArrayList<ModuleConfiguration>();
		List<Map<String, String>> configs = modules.get(moduleId);
		if (configs != null) {
			// The views share the stored maps, so changes through them change the settings.
			for (Map<String, String> config : configs)
				result.add(new StoredModuleConfiguration(config));
		}
		return result;
	}

	/**
	 * Adds a configuration after the module's others; the first one takes on the module-wide values.
	 */
	@NotNull
	public ModuleConfiguration addModuleConfiguration(@NotNull String moduleId)
	{
		ModuleConfiguration configuration;
		synchronized (this) {
			configuration = newModuleConfiguration(moduleId);
		}
		if (autoSave)
			save();
		return configuration;
	}

	@NotNull
	private ModuleConfiguration newModuleConfiguration(@NotNull String moduleId)
	{
		List<Map<String, String>> configs = modules.get(moduleId);
		if (configs == null) {
			configs = new ArrayList<Map<String, String>>();
			modules.put(moduleId, configs);
		}
		Map<String, String> config = new LinkedHashMap<String, String>();
		// The module-wide values move into the first configuration. From then on they exist only
		// in configurations.
		Map<String, String> wide = moduleValues.remove(moduleId);
		if (wide != null)
			config.putAll(wide);
		configs.add(config);
		return new StoredModuleConfiguration(config);
	}

	/**
	 * Removes a configuration that getModuleConfigurations or addModuleConfiguration gave for the
	 * module.
	 */
	public void removeModuleConfiguration(@NotNull String moduleId, @Nullable ModuleConfiguration configuration)
	{
		boolean removed = false;
		synchronized (this) {
			List<Map<String, String>> configs = modules.get(moduleId);
			// Only configurations of this Preferences are removed. One from another module finds
			// no identical map in this list and is left alone.
			if (configs != null && configuration instanceof StoredModuleConfiguration && ((StoredModuleConfiguration)configuration).owner() == this) {
				Map<String, String> values = ((StoredModuleConfiguration)configuration).values;
				// By identity: two configurations with the same values are still two.
				for (Iterator<Map<String, String>> it = configs.iterator(); it.hasNext(); ) {
					if (it.next() == values) {
						it.remove();
						removed = true;
						break;
					}
				}
			}
		}
		if (removed && autoSave)
			save();
	}

	/**
	 * One configuration of a module's entry in the settings; changes are saved like every other
	 * setting.
	 */
	private class StoredModuleConfiguration extends ModuleConfiguration
	{
		@NotNull
		private final Map<String, String> values;

		StoredModuleConfiguration(@NotNull Map<String, String> values)
		{
			this.values = values;
		}

		@NotNull
		Preferences owner()
		{
			return Preferences.this;
		}

		@Override
		@Nullable
		public String get(@NotNull String name)
		{
			synchronized (Preferences.this) {
				return values.get(name);
			}
		}

		@Override
		public void put(@NotNull String name, @Nullable String value)
		{
			synchronized (Preferences.this) {
				if (value == null)
					values.remove(name);
				else
					values.put(name, value);
			}
			// Saved outside the lock, as in setValue.
			if (autoSave)
				save();
		}

		/**
		 * Views of the same stored configuration are equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			// Equality is by identity of the stored map, not by its values.
			return o instanceof StoredModuleConfiguration && ((StoredModuleConfiguration)o).values == values;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(values);
		}
	}

	/* Logo */

	/**
	 * The logo printed on forms, read once and cached until clearOptionsCachedLogo().
	 */
	@Nullable
	public abstract byte[] getOptionsCachedLogo();

	public void clearOptionsCachedLogo()
	{
		optionsCachedLogo = null;
	}

	/* Units */

	@NotNull
	public DBWeight.Unit getWeightUnits()
	{
		// Stored as the enum name. An unknown name makes valueOf throw IllegalArgumentException.
		return DBWeight.Unit.valueOf((String)getValue(RegistryKey.WEIGHT_UNITS));
	}

	@NotNull
	public DBLength.Unit getLengthUnits()
	{
		return DBLength.Unit.valueOf((String)getValue(RegistryKey.LENGTH_UNITS));
	}

	/* Ship origins */

	@NotNull
	@SuppressWarnings("unchecked")
	public List<OriginDefinition> getShipOrigins()
	{
		List<OriginDefinition> origins = (List<OriginDefinition>)getValue(RegistryKey.SETTINGS_ORIGINS);
		// A copy, so callers cannot change the stored list. The origins in it are the stored
		// objects.
		return Collections.unmodifiableList(new ArrayList<OriginDefinition>(origins));
	}

	public void setShipOrigins(@NotNull List<OriginDefinition> origins)
	{
		// Copied so later changes to the caller's list do not reach the stored value. An equal
		// list posts no change.
		setValue(RegistryKey.SETTINGS_ORIGINS, new ArrayList<OriginDefinition>(origins));
	}

	/**
	 * The index of the active origin in getShipOrigins(), -1 for none.
	 */
	public int getActiveShipOriginIndex()
	{
		return (Integer)getValue(RegistryKey.ACTIVE_SHIP_ORIGIN_INDEX);
	}

	public void setActiveShipOriginIndex(int index)
	{
		setValue(RegistryKey.ACTIVE_SHIP_ORIGIN_INDEX, index);
	}

	/**
	 * The origin that orders without a from address ship from, or null.
	 */
	@Nullable
	public OriginDefinition getActiveShipOrigin()
	{
		List<OriginDefinition> origins = getShipOrigins();
		int index = getActiveShipOriginIndex();
		return index >= 0 && index < origins.size() ? origins.get(index) : null;
	}

	/**
	 * Replaces the address of the active origin.
	 */
	public void setActiveShipOriginAddress(@NotNull OrderAddress address)
	{
		List<OriginDefinition> origins = new ArrayList<OriginDefinition>(getShipOrigins());
		int index = getActiveShipOriginIndex();
		// Without an active origin nothing changes.
		if (index < 0 || index >= origins.size())
			return;
		origins.set(index, origins.get(index).withAddress(address));
		setShipOrigins(origins);
	}

	/**
	 * True when there is an active origin with an address.
	 */
	public boolean isShipFromAddressSet()
	{
		OriginDefinition origin = getActiveShipOrigin();
		return origin != null && origin.getAddress() != null && !origin.getAddress().isEmpty();
	}

	public boolean alwaysOverrideShipOrigin()
	{
		return (Boolean)getValue(RegistryKey.ALWAYS_OVERRIDE_SHIP_ORIGIN);
	}

	public void setAlwaysOverrideShipOrigin(boolean value)
	{
		setValue(RegistryKey.ALWAYS_OVERRIDE_SHIP_ORIGIN, value);
	}

	/* Order defaults */

	@NotNull
	public GeneralDescriptionOption getBoxDescriptionFillingOption()
	{
		Object v = enumValue(GeneralDescriptionOption.class, (String)getValue(RegistryKey.BOX_DESCRIPTION_FILLING_OPTION));
		// A missing or unknown name falls back to the first constant.
		return v != null ? (GeneralDescriptionOption)v : GeneralDescriptionOption.values()[0];
	}

	public void setBoxDescriptionFillingOption(@NotNull GeneralDescriptionOption option)
	{
		setValue(RegistryKey.BOX_DESCRIPTION_FILLING_OPTION, option.name());
	}

	@NotNull
	public DeclaredValueOption getDeclaredValueFillingOption()
	{
		Object v = enumValue(DeclaredValueOption.class, (String)getValue(RegistryKey.DECLARED_VALUE_FILLING_OPTION));
		return v != null ? (DeclaredValueOption)v : DeclaredValueOption.values()[0];
	}

	public void setDeclaredValueFillingOption(@NotNull DeclaredValueOption option)
	{
		setValue(RegistryKey.DECLARED_VALUE_FILLING_OPTION, option.name());
	}

	@NotNull
	public DBString getDefaultContentType()
	{
		String v = (String)getValue(RegistryKey.DEFAULT_CONTENT_TYPE);
		// Empty text stands for no content type.
		return v.isEmpty() ? DBString.of((String)null) : DBString.of(v);
	}

	public void setDefaultContentType(@NotNull DBString contentType)
	{
		setValue(RegistryKey.DEFAULT_CONTENT_TYPE, contentType.toString(""));
	}

	public boolean isImportAsResidentalByDefault()
	{
		return (Boolean)getValue(RegistryKey.IMPORT_AS_RESIDENTIAL_BY_DEFAULT);
	}

	public void setImportAsResidentalByDefault(boolean value)
	{
		setValue(RegistryKey.IMPORT_AS_RESIDENTIAL_BY_DEFAULT, value);
	}

	public boolean isAutoFillPhoneNumber()
	{
		return (Boolean)getValue(RegistryKey.AUTO_FILL_PHONE_NUMBER);
	}

	public void setAutoFillPhoneNumber(boolean value)
	{
		setValue(RegistryKey.AUTO_FILL_PHONE_NUMBER, value);
	}

	public boolean isShowAutomaticZipCodeCorrections()
	{
		return (Boolean)getValue(RegistryKey.SHOW_AUTOMATIC_ZIP_CODE_CORRECTIONS);
	}

	public void setShowAutomaticZipCodeCorrections(boolean value)
	{
		setValue(RegistryKey.SHOW_AUTOMATIC_ZIP_CODE_CORRECTIONS, value);
	}

	@NotNull
	public String getCreateOrderLastSelectedCountry()
	{
		return (String)getValue(RegistryKey.CREATE_ORDER_LAST_SELECTED_COUNTRY);
	}

	public void setCreateOrderLastSelectedCountry(@Nullable String country)
	{
		setValue(RegistryKey.CREATE_ORDER_LAST_SELECTED_COUNTRY, country);
	}

	public int getGenerateOrderNumberCurrent()
	{
		return (Integer)getValue(RegistryKey.GENERATE_ORDER_NUMBER_CURRENT);
	}

	/**
	 * The handling markup added to shipping charges.
	 */
	@NotNull
	public BigDecimal getOptionsHandlingMarkup()
	{
		try {
			// Stored as text; text that is not a number gives zero.
			return new BigDecimal(getValue(RegistryKey.OPTIONS_HANDLING_MARKUP_MONEY).toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/* Forms */

	@NotNull
	public PackingSlipOrderNumber getPackingSlipOrderNumber()
	{
		String code = (String)getValue(RegistryKey.PACKING_SLIP_ORDER_NUMBER);
		PackingSlipOrderNumber n = PackingSlipOrderNumber.all.getByCode(DBString.of(code));
		// An unknown code falls back to ORDER_NUMBER.
		return n != null ? n : PackingSlipOrderNumber.ORDER_NUMBER;
	}

	public void setPackingSlipOrderNumber(@Nullable PackingSlipOrderNumber orderNumber)
	{
		setValue(RegistryKey.PACKING_SLIP_ORDER_NUMBER, orderNumber != null ? orderNumber.getCode() : null);
	}

	/* Printing */

	/**
	 * The chosen printer; the system's default printer until one is chosen.
	 */
	@NotNull
	public PrinterSetup getPrintSetup()
	{
		PrinterSetup setup = (PrinterSetup)getValue(RegistryKey.PRINT_SETUP);
		// Without a stored setup a new one is made on each call, and nothing is stored.
		return setup != null ? setup : new PrinterSetup("SelsaVio", null, 1);
	}

	public void setPrintSetup(@NotNull PrinterSetup setup)
	{
		setValue(RegistryKey.PRINT_SETUP, setup);
	}

	public boolean noAutoPrint()
	{
		return (Boolean)getValue(RegistryKey.DONT_AUTO_PRINT);
	}

	public void setDontAutoPrint(boolean value)
	{
		setValue(RegistryKey.DONT_AUTO_PRINT, value);
	}

	/* Dialogs */

	/**
	 * The stored choice of a dialog that can be turned off ("don't show again"), or null.
	 */
	@Nullable
	public Boolean getDialogOption(@NotNull String name)
	{
		Map<?, ?> options = (Map<?, ?>)getValue(RegistryKey.DIALOG_OPTIONS);
		Object v = options.get(name);
		// A stored value that is not a boolean counts as no choice.
		return v instanceof Boolean ? (Boolean)v : null;
	}

	/**
	 * Synchronized so the read, copy and write of the map lose no concurrent change. The lock is
	 * reentrant, so setValue can take it again.
	 */
	public synchronized void setDialogOption(@NotNull String name, boolean value)
	{
		Map<Object, Object> options = new HashMap<Object, Object>((Map<?, ?>)getValue(RegistryKey.DIALOG_OPTIONS));
		options.put(name, value);
		// Stored immutable, so the map getValue hands out cannot be changed in place.
		setValue(RegistryKey.DIALOG_OPTIONS, ImmutableMap.copyOf(options));
	}

	/* Orders view */

	public boolean isDisplayImportedOrders()
	{
		return (Boolean)getValue(RegistryKey.DISPLAY_IMPORTED_ORDERS);
	}

	public void setDisplayImportedOrders(boolean value)
	{
		setValue(RegistryKey.DISPLAY_IMPORTED_ORDERS, value);
	}

	public boolean isAutoImportEnabled()
	{
		return (Boolean)getValue(RegistryKey.AUTO_IMPORT_ENABLED);
	}

	public void setAutoImportEnabled(boolean value)
	{
		setValue(RegistryKey.AUTO_IMPORT_ENABLED, value);
	}

	/**
	 * True once the linked orders section has been turned on by the update that does it.
	 */
	public boolean isLinkedOrdersSectionEnableUpdate()
	{
		return (Boolean)getValue(RegistryKey.LINKED_ORDERS_SECTION_ENABLE_UPDATE);
	}

	public void setLinkedOrdersSectionEnableUpdate(boolean value)
	{
		setValue(RegistryKey.LINKED_ORDERS_SECTION_ENABLE_UPDATE, value);
	}

	/* Tax */

	@NotNull
	public TaxRateCalculationMethod getTaxRateCalcMethod()
	{
		return (TaxRateCalculationMethod)getValue(RegistryKey.TAX_RATE_CALC_METHOD);
	}

	public void setTaxRateCalcMethod(@NotNull TaxRateCalculationMethod method)
	{
		setValue(RegistryKey.TAX_RATE_CALC_METHOD, method);
	}

	@NotNull
	public TaxRateBasis getTaxRateMethod()
	{
		return (TaxRateBasis)getValue(RegistryKey.TAX_RATE_METHOD);
	}

	public void setTaxRateMethod(@NotNull TaxRateBasis basis)
	{
		setValue(RegistryKey.TAX_RATE_METHOD, basis);
	}

	@NotNull
	public Double getTaxRateDefaultRate()
	{
		return (Double)getValue(RegistryKey.TAX_RATE_DEFAULT_RATE);
	}

	public void setTaxRateDefaultRate(@NotNull Double rate)
	{
		setValue(RegistryKey.TAX_RATE_DEFAULT_RATE, rate);
	}

	/* E-mail */

	@NotNull
	public String getTestEmailAddress()
	{
		return (String)getValue(RegistryKey.TEST_EMAIL_ADDRESS);
	}

	public void setTestEmailAddress(@Nullable String address)
	{
		setValue(RegistryKey.TEST_EMAIL_ADDRESS, address);
	}

	/* Network */

	/**
	 * The password clients need to connect to this server.
	 */
	@NotNull
	public String getNetworkClientsPassword()
	{
		String encoded = getNetworkClientsPasswordEncoded();
		// Empty text means no password and is not decoded.
		return encoded.isEmpty() ? "" : CoreUtil.decode(encoded);
	}

	/**
	 * The clients' password in the encoded form that is stored and sent in the handshake.
	 */
	@NotNull
	public String getNetworkClientsPasswordEncoded()
	{
		return (String)getValue(RegistryKey.NETWORK_CLIENTS_PASSWORD);
	}

	public void setNetworkClientsPassword(@Nullable String password)
	{
		// An empty password removes the setting, so the default applies again.
		setValue(RegistryKey.NETWORK_CLIENTS_PASSWORD, password == null || password.isEmpty() ? null : CoreUtil.encode(password));
	}

	@NotNull
	public String getPreferredServerAddress()
	{
		return (String)getValue(RegistryKey.PREFERRED_SERVER_ADDRESS);
	}

	@NotNull
	public String getPreferredServerName()
	{
		return (String)getValue(RegistryKey.PREFERRED_SERVER_NAME);
	}

	/**
	 * Remembers the server a client connects to.
	 */
	public void setPreferredNetworkServer(@Nullable String address, @Nullable String name)
	{
		// These are two separate changes: two notifications and, with auto save, two writes. A
		// reader between them sees the new address with the old name.
		setValue(RegistryKey.PREFERRED_SERVER_ADDRESS, address);
		setValue(RegistryKey.PREFERRED_SERVER_NAME, name);
	}

	/**
	 * The SOCKS proxy as [user[:password]@]host[:port], empty for none.
	 */
	@NotNull
	public String getSocksProxy()
	{
		return (String)getValue(RegistryKey.SOCKS_PROXY);
	}

	/* ReadyCloud */

	public boolean isReadyCloudEnabled()
	{
		return (Boolean)getValue(RegistryKey.READYCLOUD_ENABLED);
	}

	public void setReadyCloudEnabled(boolean enabled)
	{
		setValue(RegistryKey.READYCLOUD_ENABLED, enabled);
	}
}
