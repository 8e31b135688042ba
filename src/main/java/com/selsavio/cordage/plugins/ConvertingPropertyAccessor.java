package com.selsavio.cordage.plugins;

import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes a property stored as text through another accessor, converting the text to and
 * from a value type: String, Boolean, Integer, Long, or a class with a static of(String) method
 * (the database types). Database values that are unset are stored as no text.
 */
class ConvertingPropertyAccessor<C> implements PropertyAccessor<C> {

	@NotNull
	private final PropertyAccessor<String> storage;
	@NotNull
	private final Class<C> type;

	ConvertingPropertyAccessor(@NotNull PropertyAccessor<String> storage, @NotNull Class<C> type) {
		this.storage = storage;
		this.type = type;
	}

	@Override
	@Nullable
	public C getValue(@NotNull Object target) {
		String text = storage.getValue(target);
		if (type == String.class) {
			// The text passes through as it is, null included.
			return type.cast(text);
		}
		if (type == Boolean.class) {
			// Any text other than "true", ignoring case, reads as false.
			return text == null ? null : type.cast(Boolean.valueOf(text));
		}
		if (type == Integer.class) {
			// Surrounding spaces are trimmed; text that is not a number throws
			// NumberFormatException.
			return text == null ? null : type.cast(Integer.valueOf(text.trim()));
		}
		if (type == Long.class) {
			return text == null ? null : type.cast(Long.valueOf(text.trim()));
		}
		// The NoSuchMethodException catch must stay before the ReflectiveOperationException one,
		// which covers it.
		try {
			Method of = type.getMethod("of", String.class);
			if (!Modifier.isStatic(of.getModifiers())) {
				throw new IllegalStateException(type.getName() + ".of(String) is not static.");
			}
			// Null text is passed to of too, so of(String) decides what no text means.
			return type.cast(of.invoke(null, text));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Can't convert settings to " + type.getName() + ".", e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Can't convert '" + text + "' to " + type.getName() + ".", e);
		}
	}

	@Override
	public void setValue(@NotNull Object target, @Nullable C value) {
		String text;
		if (value == null) {
			text = null;
		} else if (value instanceof DBType && !((DBType) value).isSet()) {
			text = null;
		} else {
			text = value.toString();
		}
		storage.setValue(target, text);
	}
}
