package com.selsavio.cordage.util;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Readable text of values for log messages: arrays, collections and maps are written out element
 * by element.
 */
public final class Debug {

	/** How deep nested arrays, collections and maps are written out by {@link #dump(Object)}. */
	private static final int DEFAULT_DEPTH = 5;

	private Debug() {
	}

	/**
	 * Writes nested arrays, collections and maps five levels deep; never returns null, as a null
	 * value is written as "null".
	 */
	@NotNull
	public static String dump(@Nullable Object value) {
		return dump(value, DEFAULT_DEPTH);
	}

	/**
	 * The value as text; arrays are written as [a, b], collections as [a, b] and maps as
	 * {k=v, ...}, down to depth levels of nesting, below which only the element count is given.
	 */
	@NotNull
	public static String dump(@Nullable Object value, int depth) {
		StringBuilder sb = new StringBuilder();
		append(sb, value, depth);
		return sb.toString();
	}

	private static void append(@NotNull StringBuilder sb, @Nullable Object value, int depth) {
		if (value == null) {
			sb.append("null");
		} else if (value.getClass().isArray()) {
			int n = Array.getLength(value);
			// Past the depth limit only the count is written, e.g. "[3 elements]". Each level
			// lowers depth, so a structure that contains itself still ends.
			if (depth <= 0) {
				sb.append("[").append(n).append(" elements]");
				return;
			}
			sb.append('[');
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				append(sb, Array.get(value, i), depth - 1);
			}
			sb.append(']');
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (depth <= 0) {
				sb.append("{").append(map.size()).append(" entries}");
				return;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (!first) {
					sb.append(", ");
				}
				first = false;
				append(sb, e.getKey(), depth - 1);
				sb.append('=');
				append(sb, e.getValue(), depth - 1);
			}
			sb.append('}');
		} else if (value instanceof Iterable) {
			if (depth <= 0) {
				// An Iterable's size is unknown without walking it, so only "[...]" marks the cut.
				sb.append("[...]");
				return;
			}
			sb.append('[');
			Iterator<?> i = ((Iterable<?>) value).iterator();
			while (i.hasNext()) {
				append(sb, i.next(), depth - 1);
				if (i.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append(']');
		} else if (value instanceof CharSequence) {
			// The quotes make empty strings and leading or trailing spaces visible in the log.
			sb.append('"').append(value).append('"');
		} else {
			sb.append(value);
		}
	}
}
