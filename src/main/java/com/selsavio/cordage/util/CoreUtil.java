package com.selsavio.cordage.util;

import com.selsavio.base.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Small helpers used all over the program: platform checks, timing, conversions between arrays and
 * collections, joining, files and resources, and dates.
 */
public final class CoreUtil {
	private static final Logger log = Logger.getLogger(CoreUtil.class);
	/**
	 * Timings go to their own "timing" logger, so they can be switched on or off apart from the
	 * rest.
	 */
	private static final Logger timing = Logger.getLogger("timing");

	/** The date format that stored values of date editors use (see {@link #dateStandardFormat}). */
	private static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Read once, when the class loads, and lower-cased. A missing property gives "", so isMac and
	 * isWindows are then both false.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	private CoreUtil() {
	}

	//------------------------------------------------------------------------------------------------------------------
	// Platform
	//------------------------------------------------------------------------------------------------------------------

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isWindows() {
		// Matches every Windows name, such as "Windows 10".
		return OS_NAME.startsWith("windows");
	}

	//------------------------------------------------------------------------------------------------------------------
	// Timing
	//------------------------------------------------------------------------------------------------------------------

	/** Logs how long ago startMillis (a System.currentTimeMillis() value) was, with message. */
	public static void multiTock(long startMillis, @NotNull String message) {
		timing.debug(message + ": " + (System.currentTimeMillis() - startMillis) + " ms");
	}

	/**
	 * Logs how long ago startMillis was, with message; times up to thresholdMillis are logged at
	 * debug level only, longer ones as warnings.
	 */
	public static void multiTock(long startMillis, long thresholdMillis, @NotNull String message) {
		long elapsed = System.currentTimeMillis() - startMillis;
		// An elapsed time of exactly thresholdMillis still counts as fast and is logged at debug
		// level.
		if (elapsed > thresholdMillis) {
			timing.warn(message + ": " + elapsed + " ms (over " + thresholdMillis + " ms)");
		} else {
			timing.debug(message + ": " + elapsed + " ms");
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Conversions
	//------------------------------------------------------------------------------------------------------------------

	@NotNull
	public static long[] toLong(@NotNull Collection<Long> values) {
		// Sized by size(), so the collection must not change while it is copied. A null element
		// throws NullPointerException when unboxed.
		long[] r = new long[values.size()];
		int i = 0;
		for (Long v : values) {
			r[i++] = v;
		}
		return r;
	}

	@NotNull
	public static ArrayList<Long> toLong(@NotNull long[] values) {
		ArrayList<Long> r = new ArrayList<Long>(values.length);
		for (long v : values) {
			r.add(v);
		}
		return r;
	}

	/** The toString() of each element; null elements stay null. */
	@NotNull
	public static String[] toString(@NotNull Object[] values) {
		String[] r = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			r[i] = values[i] == null ? null : values[i].toString();
		}
		return r;
	}

	/**
	 * The number a database or JSON value holds: Numbers give their int value, text is parsed, and
	 * null gives 0.
	 */
	public static int intValueOf(@Nullable Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			// A wider number keeps only its low 32 bits; for example, a Long 4294967297 gives 1.
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		// Text that is no number, blank text included, throws NumberFormatException. A fraction is
		// cut toward zero: "3.7" gives 3 and "-3.7" gives -3.
		return new BigDecimal(value.toString().trim()).intValue();
	}

	/**
	 * A map of alternating keys and values, e.g. {"a", 1, "b", 2}; a repeated key keeps its last
	 * value.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <K, V> Map<K, V> map(@NotNull Object[] keysAndValues) {
		// An odd count would leave the last key without a value.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs.");
		}
		// LinkedHashMap keeps the pairs in the order given.
		Map<K, V> r = new LinkedHashMap<K, V>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Unchecked casts: a wrong type only shows up as a ClassCastException where the map is
			// read.
			r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return r;
	}

	/** Like {@link #map(Object[])}, with every key and value checked against its class. */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> map(@NotNull Object[] keysAndValues, @NotNull Class<? super K> keyClass, @NotNull Class<? super V> valueClass) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Keys and values must come in pairs.");
		}
		Map<K, V> r = new LinkedHashMap<K, V>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Class.cast throws ClassCastException while the map is built, for a mismatched entry.
			// Null keys and values pass.
			r.put((K) keyClass.cast(keysAndValues[i]), (V) valueClass.cast(keysAndValues[i + 1]));
		}
		return r;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Text
	//------------------------------------------------------------------------------------------------------------------

	@NotNull
	public static String join(@NotNull long[] values, @NotNull String delimiter) {
		// An empty array gives the empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/** The value's text without surrounding white space; null and unset values give an empty string. */
	@NotNull
	public static String trimmedText(@Nullable Object value) {
		return value == null ? "" : value.toString().trim();
	}

	/** The elements' toString() with delimiter between them; null elements read "null". */
	@NotNull
	public static String join(@NotNull Object[] values, @NotNull String delimiter) {
		return join(Arrays.asList(values), delimiter);
	}

	/** The elements' toString() with delimiter between them; null elements read "null". */
	@NotNull
	public static String join(@NotNull Iterable<?> values, @NotNull String delimiter) {
		StringBuilder sb = new StringBuilder();
		Iterator<?> i = values.iterator();
		while (i.hasNext()) {
			sb.append(i.next());
			// The delimiter goes only between elements, never at the end: a and b with ", " give
			// "a, b".
			if (i.hasNext()) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	/** True when value equals one of choices. */
	public static boolean stringMatch(@Nullable String value, @NotNull String[] choices) {
		for (String choice : choices) {
			// A null choice matches a null value.
			if (choice == null ? value == null : choice.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** The text with every character that is not a letter or digit (A-Z, a-z, 0-9) removed. */
	@NotNull
	public static String alphaNumeritate(@Nullable String value) {
		if (value == null) {
			return "";
		}
		// Only ASCII letters and digits stay; spaces, punctuation and accented letters go. For
		// example, "A-12 bé" gives "A12b".
		return value.replaceAll("[^A-Za-z0-9]", "");
	}

	/** The first maxLength characters of value, with "..." appended when something was cut. */
	@NotNull
	public static String truncate(@NotNull String value, int maxLength) {
		// The result can be up to maxLength + 3 characters: "abcdef" with 3 gives "abc...". A
		// negative maxLength throws StringIndexOutOfBoundsException.
		return value.length() <= maxLength ? value : value.substring(0, maxLength) + "...";
	}

	/** True for null or a value whose text is empty (for a database value: unset or empty). */
	public static boolean isNotSetOrEmpty(@Nullable Object value) {
		// Any non-null value is judged by its text, so an object whose toString() is empty also
		// counts as empty.
		return value == null || String.valueOf(value).isEmpty();
	}

	/** True for a missing node or one whose text is empty. */
	public static boolean isNotSetOrEmpty(@Nullable Node value) {
		// Overloads are chosen by static type: a Node held in an Object variable goes to the other
		// method, which judges its toString(), not its text.
		return value == null || value.getText() == null || value.getText().isEmpty();
	}

	/** The enum constant of enumType named value (any case), or def when none is. */
	@Nullable
	public static <E extends Enum<E>> E match(@NotNull Class<E> enumType, @Nullable String value, @Nullable E def) {
		if (value == null) {
			return def;
		}
		for (E e : enumType.getEnumConstants()) {
			// Surrounding white space in value is ignored: " paid " matches a constant named PAID.
			if (e.name().equalsIgnoreCase(value.trim())) {
				return e;
			}
		}
		return def;
	}

	/** The choice whose name or toString() equals value (any case), or null when none does. */
	@Nullable
	public static <E extends Enum<E>> E enumMatch(@Nullable String value, @NotNull E[] choices) {
		if (value == null) {
			return null;
		}
		for (E e : choices) {
			// Either the name or the toString() text may match; the first matching choice wins.
			if (e.name().equalsIgnoreCase(value.trim()) || e.toString().equalsIgnoreCase(value.trim())) {
				return e;
			}
		}
		return null;
	}

	/** Encodes a value for storage in the settings (Base64 of its UTF-8 bytes). */
	@NotNull
	public static String encode(@NotNull String value) {
		// The empty string encodes to the empty string.
		return Base64.encodeBase64String(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Reverses {@link #encode}; a missing value gives the empty string. */
	@NotNull
	public static String decode(@Nullable String value) {
		if (value == null) {
			return "";
		}
		// The decoder skips characters outside the base64 alphabet rather than rejecting them.
		return new String(Base64.decodeBase64(value), StandardCharsets.UTF_8);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Dates
	//------------------------------------------------------------------------------------------------------------------

	/** The date in the given SimpleDateFormat pattern. */
	@NotNull
	public static String dateAsString(@NotNull String pattern, @NotNull Date value) {
		// A new SimpleDateFormat per call, since that class is not thread-safe. The default locale
		// and time zone apply.
		return new SimpleDateFormat(pattern).format(value);
	}

	/** Parses text in the given pattern (English day and month names); throws IllegalArgumentException when it doesn't match. */
	@NotNull
	public static Date date(@NotNull String pattern, @NotNull String text) {
		// The US locale makes English day and month names parse whatever the user's locale. The
		// result is in the default time zone.
		return DateTimeFormat.forPattern(pattern).withLocale(java.util.Locale.US).parseDateTime(text).toDate();
	}

	/** Parses text with the given formatter; throws IllegalArgumentException when it doesn't match. */
	@NotNull
	public static DateTime dateTime(@NotNull DateTimeFormatter format, @NotNull String text) {
		return format.parseDateTime(text);
	}

	/** The date in the format stored values of date editors use. */
	@NotNull
	public static String dateAsStringStandardFormat(@NotNull Date value) {
		return dateAsString(STANDARD_DATE_FORMAT, value);
	}

	/** Parses a date written by {@link #dateAsStringStandardFormat}; throws IllegalArgumentException when it is not one. */
	@NotNull
	public static Date dateStandardFormat(@NotNull String text) {
		try {
			// A new format per call, since SimpleDateFormat is not thread-safe. Text after a
			// complete date is ignored.
			return new SimpleDateFormat(STANDARD_DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: '" + text + "'.", e);
		}
	}

	/** A new date format (short, in the user's locale) for date cells that the user edits. */
	@NotNull
	public static DateFormat getDateFormatForEditor() {
		// A new instance each time, since DateFormat instances are not thread-safe.
		return DateFormat.getDateInstance(DateFormat.SHORT);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Files and resources
	//------------------------------------------------------------------------------------------------------------------

	/** The whole content of a resource beside loaderClass, or null when there is none. */
	@Nullable
	public static byte[] readFileFromJar(@NotNull Class<?> loaderClass, @NotNull String path) {
		// A path without a leading "/" is looked up in loaderClass's package; with one, from the
		// class path root.
		InputStream in = loaderClass.getResourceAsStream(path);
		if (in == null) {
			log.warn("Resource '" + path + "' of " + loaderClass.getName() + " not found.");
			return null;
		}
		try {
			return readBytesFromStream(in);
		} catch (IOException e) {
			log.error("Unable to read resource '" + path + "'.", e);
			return null;
		}
	}

	/** The whole content of a resource at an absolute path ("/com/..."), or null when there is none. */
	@Nullable
	public static byte[] readFileFromJar(@NotNull String path) {
		// A path without a leading "/" is looked up in this class's package.
		return readFileFromJar(CoreUtil.class, path);
	}

	/** A resource beside loaderClass read as UTF-8 text, or null when there is none. */
	@Nullable
	public static String readStringFromJar(@NotNull Class<?> loaderClass, @NotNull String path) {
		byte[] data = readFileFromJar(loaderClass, path);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** A stream on a resource beside loaderClass, or null when there is none. */
	@Nullable
	public static InputStream readInputStreamFromJar(@NotNull Class<?> loaderClass, @NotNull String path) {
		// The caller must close the stream.
		return loaderClass.getResourceAsStream(path);
	}

	/** Reads the stream to its end and closes it. */
	@NotNull
	public static byte[] readBytesFromStream(@NotNull InputStream in) throws IOException {
		try {
			return IOUtils.toByteArray(in);
		} finally {
			// Closed even when reading fails.
			in.close();
		}
	}

	@NotNull
	public static byte[] readFileFromDisk(@NotNull String path) throws IOException {
		// A missing file throws FileNotFoundException, which is an IOException.
		return readBytesFromStream(new FileInputStream(path));
	}

	/** A file read as UTF-8 text. */
	@NotNull
	public static String readStringFromFile(@NotNull String path) throws IOException {
		return new String(readFileFromDisk(path), StandardCharsets.UTF_8);
	}

	/** Writes data to the file, replacing what it held. */
	public static void writeFile(@NotNull File file, @NotNull byte[] data) throws IOException {
		// The file is created when missing, and the stream is closed even when the write fails.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Writes data to the file at path, replacing what it held. */
	public static void writeFile(@NotNull String path, @NotNull byte[] data) throws IOException {
		writeFile(new File(path), data);
	}

	/** Writes data to the file, replacing what it held; a failure is logged, not thrown. */
	public static void saveFileFromBytes(@NotNull File file, @NotNull byte[] data) {
		try {
			writeFile(file, data);
		} catch (IOException e) {
			log.error("Unable to save " + file.getAbsolutePath() + ".", e);
		}
	}

	/** Writes data to the file at path, replacing what it held; a failure is logged, not thrown. */
	public static void saveFileFromBytes(@NotNull String path, @NotNull byte[] data) {
		saveFileFromBytes(new File(path), data);
	}

	/** Copies a file; when destination is a folder the copy keeps the source's name in it. */
	public static void copyFile(@NotNull File source, @NotNull File destination) throws IOException {
		// An existing target file is overwritten.
		File target = destination.isDirectory() ? new File(destination, source.getName()) : destination;
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Creates the folder (and its parents) when missing; returns its path ending in a separator. */
	@NotNull
	public static String getOrCreateDirectory(@NotNull File dir) {
		// A failure is only logged. The path is returned anyway, so callers may get a folder that
		// does not exist.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			log.error("Unable to create folder " + dir.getAbsolutePath() + ".");
		}
		String path = dir.getAbsolutePath();
		// A path that already ends in a separator, such as a root, gets no second one.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	/** Creates the folder name inside parent (and its parents) when missing; returns its path ending in a separator. */
	@NotNull
	public static String getOrCreateDirectory(@NotNull String parent, @NotNull String name) {
		return getOrCreateDirectory(new File(parent, name));
	}

	/** The folder that log dumps are written to. */
	@NotNull
	public static String getLogDumpsFolder() {
		return Application.getSharedApplication().getLogDumpFolder();
	}
}
