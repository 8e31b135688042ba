/*
 * Converts one settings-file entry between the value the program uses and what the JSON file
 * holds. fromExternalObject reads a file entry and fromInternalValue wraps a program value, and
 * each decides at creation whether the value goes through Java serialization. getExternalName and
 * getExternalValue then give the key and value to write. Values that isJsonValue accepts pass
 * through toJson and fromJson, which map maps, collections and null to JSON objects, arrays and
 * JSONObject.NULL and back again. Other values are serialized, gzipped and base64 encoded, and on
 * reading only classes named in SERIALIZED_CLASSES are resolved.
 */
package com.selsavio.cordage.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the settings file. Values that JSON can hold (text, numbers, booleans, enum names,
 * and maps and lists of text, integers and booleans) are stored as they are under the setting's
 * name. Any other value is stored as Java serialization, gzipped and base64 encoded, under the
 * name followed by "/BGS".
 */
public class FileSetting
{
	/**
	 * Appended to the name in the file key to mark a serialized value; a key "print-setup/BGS"
	 * whose value is text gives the name "print-setup".
	 */
	static final String BGS_SUFFIX = "/BGS";

	/**
	 * The classes that the values stored serialized are made of, with the super classes and
	 * arrays their streams name; a serialized entry naming any other class is not read.
	 */
	private static final Set<String> SERIALIZED_CLASSES = new HashSet<String>(Arrays.asList(
		"java.lang.Number", "java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short",
		"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
		"java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.LinkedHashMap",
		"java.util.HashSet", "java.util.LinkedHashSet", "[Ljava.lang.Object;",
		"com.google.common.collect.ImmutableList$SerializedForm", "com.google.common.collect.ImmutableMap$SerializedForm",
		"com.google.common.collect.ImmutableBiMap$SerializedForm", "com.google.common.collect.ImmutableSet$SerializedForm",
		"com.selsavio.cordage.config.PrinterSetup", "com.selsavio.cordage.model.DatabaseModelEntry",
		"com.selsavio.cordage.util.SortState", "com.selsavio.cordage.util.dbtypes.DBType",
		"com.selsavio.cordage.util.dbtypes.DBString", "com.selsavio.cordage.util.dbtypes.DBLong",
		"com.selsavio.cordage.util.dbtypes.DBBoolean", "com.selsavio.orders.OrderAddress",
		"com.selsavio.orders.OriginDefinition", "com.selsavio.plugins.scripting.automation.SmartSearch",
		"com.selsavio.ui.orders.OrderInspector$OrderInspectorState", "com.selsavio.util.gui.ElementIndependentTreeViewState",
		"com.selsavio.util.gui.ElementIndependentTreeViewState$StateNode"));

	/**
	 * The name without the suffix, whichever way the value is stored.
	 */
	@NotNull
	private final String internalName;
	@Nullable
	private final Object internalValue;
	/**
	 * Fixed at creation; it decides both the file key in getExternalName and how getExternalValue
	 * encodes the value.
	 */
	private final boolean base64GzipSerialized;

	private FileSetting(@NotNull String internalName, @Nullable Object internalValue, boolean base64GzipSerialized)
	{
		this.internalName = internalName;
		this.internalValue = internalValue;
		this.base64GzipSerialized = base64GzipSerialized;
	}

	/**
	 * Reads an entry of the settings file: a "/BGS" entry is deserialized, JSON objects become
	 * maps and JSON arrays lists.
	 */
	@NotNull
	public static FileSetting fromExternalObject(@NotNull String key, @Nullable Object val) throws IOException
	{
		// The value must be text to be deserialized; a key ending in the suffix with any other
		// value falls through to the JSON path and keeps the suffix in its name.
		if (key.endsWith(BGS_SUFFIX) && val instanceof String) {
			String name = key.substring(0, key.length() - BGS_SUFFIX.length());
			return new FileSetting(name, deserialize((String)val), true);
		}
		try {
			// JSONException from the json library is rethrown as IOException, so callers handle a
			// single failure type.
			return new FileSetting(key, fromJson(val), false);
		} catch (JSONException e) {
			throw new IOException("Invalid value of setting " + key, e);
		}
	}

	/**
	 * The entry for a value of the program.
	 */
	@NotNull
	static FileSetting fromInternalValue(@NotNull String name, @Nullable Object value)
	{
		// A value that isJsonValue rejects is stored serialized; e.g. a Map<String, Long> fails
		// because Long is allowed only as the whole value, so it is written under name + "/BGS".
		return new FileSetting(name, value, !isJsonValue(value, true));
	}

	@NotNull
	public String getInternalName()
	{
		return internalName;
	}

	@Nullable
	public Object getInternalValue()
	{
		return internalValue;
	}

	public boolean isBase64GzipSerialized()
	{
		return base64GzipSerialized;
	}

	@NotNull
	String getExternalName()
	{
		// The suffix lets fromExternalObject recognise the entry as serialized when the file is
		// read back.
		return base64GzipSerialized ? internalName + BGS_SUFFIX : internalName;
	}

	/**
	 * The value as it is written to the settings file.
	 */
	@Nullable
	Object getExternalValue() throws IOException
	{
		if (base64GzipSerialized)
			return serialize(internalValue);
		try {
			return toJson(internalValue);
		} catch (JSONException e) {
			throw new IOException("Invalid value of setting " + internalName, e);
		}
	}

	/**
	 * topLevel admits Long, Double, Float and enums only as the whole value; nested in a map or
	 * collection, only String, Boolean, Integer and further maps and collections pass. A map needs
	 * String keys and no null values, and a collection no null elements; e.g. the list [1, null]
	 * is rejected and so is stored serialized.
	 */
	private static boolean isJsonValue(@Nullable Object value, boolean topLevel)
	{
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer)
			return true;
		if (topLevel && (value instanceof Long || value instanceof Double || value instanceof Float || value instanceof Enum))
			return true;
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
				if (!(e.getKey() instanceof String) || e.getValue() == null || !isJsonValue(e.getValue(), false))
					return false;
			}
			return true;
		}
		if (value instanceof Collection) {
			for (Object o : (Collection<?>)value) {
				if (o == null || !isJsonValue(o, false))
					return false;
			}
			return true;
		}
		return false;
	}

	@Nullable
	private static Object toJson(@Nullable Object value) throws JSONException
	{
		// JSONObject.NULL keeps a null value as an explicit JSON null, which fromJson turns back
		// into null.
		if (value == null)
			return JSONObject.NULL;
		// Only the constant's name is written, and fromJson returns it as a String, so a reader
		// gets text rather than the enum.
		if (value instanceof Enum)
			return ((Enum<?>)value).name();
		// Float is widened to double before it is stored in JSON.
		if (value instanceof Float)
			return ((Float)value).doubleValue();
		if (value instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet())
				o.put((String)e.getKey(), toJson(e.getValue()));
			return o;
		}
		if (value instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object e : (Collection<?>)value)
				a.put(toJson(e));
			return a;
		}
		return value;
	}

	@Nullable
	private static Object fromJson(@Nullable Object value) throws JSONException
	{
		// Both Java null and the json library's NULL marker map to null.
		if (value == null || value == JSONObject.NULL)
			return null;
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject)value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<?> keys = o.keys();
			while (keys.hasNext()) {
				String k = (String)keys.next();
				map.put(k, fromJson(o.get(k)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray a = (JSONArray)value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++)
				list.add(fromJson(a.get(i)));
			return list;
		}
		// Strings, numbers and booleans come back as the json parser produced them.
		return value;
	}

	/**
	 * A copy of a value read from JSON with every map and list made immutable.
	 */
	@Nullable
	static Object toImmutable(@Nullable Object value)
	{
		if (value instanceof Map) {
			ImmutableMap.Builder<Object, Object> b = ImmutableMap.builder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet()) {
				// Null values and elements are dropped because Guava's immutable builders reject
				// nulls; e.g. {a: 1, b: null} becomes {a: 1}.
				if (e.getValue() != null)
					b.put(e.getKey(), toImmutable(e.getValue()));
			}
			return b.build();
		}
		if (value instanceof Collection) {
			ImmutableList.Builder<Object> b = ImmutableList.builder();
			for (Object o : (Collection<?>)value) {
				if (o != null)
					b.add(toImmutable(o));
			}
			return b.build();
		}
		return value;
	}

	/**
	 * A copy of a value with every map a HashMap and every list an ArrayList.
	 */
	@Nullable
	static Object toMutable(@Nullable Object value)
	{
		// Any Map becomes a HashMap and any List an ArrayList, recursively; other collections,
		// such as sets, are returned as they are.
		if (value instanceof Map) {
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet())
				map.put(e.getKey(), toMutable(e.getValue()));
			return map;
		}
		if (value instanceof List) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>)value)
				list.add(toMutable(o));
			return list;
		}
		return value;
	}

	@NotNull
	private static String serialize(@Nullable Object value) throws IOException
	{
		// A null value passes this check, because writeObject records a null reference.
		if (value != null && !(value instanceof Serializable))
			throw new IOException("Value of class " + value.getClass().getName() + " can't be stored.");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		try {
			out.writeObject(value);
		} finally {
			// Closing finishes the gzip stream and writes its trailer; it must happen before
			// toByteArray, or the bytes would be incomplete.
			out.close();
		}
		// Base64 output holds only ASCII characters.
		return new String(Base64.getEncoder().encode(bytes.toByteArray()), StandardCharsets.US_ASCII);
	}

	@Nullable
	private static Object deserialize(@NotNull String text) throws IOException
	{
		byte[] data;
		try {
			// The text is trimmed because the basic decoder rejects surrounding whitespace; input
			// that is not base64 becomes an IOException.
			data = Base64.getDecoder().decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid serialized setting", e);
		}
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(data))) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// The check runs before any class is loaded, so a stream naming a class outside
				// the set, such as java.io.File, fails with InvalidClassException, an IOException
				// that readObject throws.
				if (!SERIALIZED_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "not a class of the settings");
				// The thread's context class loader is tried first; if it has no loader or lacks
				// the class, the stream's default lookup is used.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null) {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// falls back to the default lookup
					}
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// Rethrown as IOException so callers see a single failure type; finally closes the
			// stream whether or not reading succeeded.
			throw new IOException("Unknown class in serialized setting", e);
		} finally {
			in.close();
		}
	}
}
