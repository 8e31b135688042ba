/*
 * Lets a custom field be read and written by name like any property of an order or a box, passing
 * the text to their getCustom and setCustom. withConversionTo wraps it in an accessor that turns
 * that text into DBString, DBBoolean, DBLong or DBDate values and back, through fromText and
 * toText.
 */
package com.selsavio.cordage.orders;

import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Reads and writes a custom field of an order (or of a box) as a property. Dates are kept as
 * seconds since the epoch, so the database can compare them with the order's times.
 */
public class CustomPropertyAccessor implements PropertyAccessor<String> {
	@NotNull
	private final String customFieldName;

	public CustomPropertyAccessor(@NotNull String customFieldName) {
		this.customFieldName = customFieldName;
	}

	@Nullable
	@Override
	public String getValue(@NotNull Object target) {
		// Orders and boxes are the only targets; any other object throws instead of reading as
		// null.
		if (target instanceof Order) {
			return ((Order) target).getCustom(customFieldName);
		}
		if (target instanceof OrderBox) {
			return ((OrderBox) target).getCustom(customFieldName);
		}
		throw new IllegalArgumentException("Only orders and boxes have custom fields, not " + target.getClass().getName() + ".");
	}

	/**
	 * Sets the custom field; null removes it.
	 */
	@Override
	public void setValue(@NotNull Object target, @Nullable String value) {
		if (target instanceof Order) {
			((Order) target).setCustom(customFieldName, value);
		} else if (target instanceof OrderBox) {
			((OrderBox) target).setCustom(customFieldName, value);
		} else {
			throw new IllegalArgumentException("Only orders and boxes have custom fields, not " + target.getClass().getName() + ".");
		}
	}

	/**
	 * The custom field as a property of the given type: DBDate, DBLong, DBBoolean, DBString or
	 * String.
	 */
	@NotNull
	public <T> PropertyAccessor<T> withConversionTo(@NotNull final Class<T> type) {
		// The type is checked once here, so fromText can treat every type it has not matched by
		// the end as DBDate without testing again.
		if (type != DBDate.class && type != DBLong.class && type != DBBoolean.class && type != DBString.class && type != String.class) {
			throw new IllegalArgumentException("Custom fields can't be read as " + type.getName() + ".");
		}
		return new PropertyAccessor<T>() {
			@Nullable
			@Override
			public T getValue(@NotNull Object target) {
				// fromText returns an object of each type accepted above, or null for String, so
				// the cast does not fail.
				return type.cast(fromText(CustomPropertyAccessor.this.getValue(target), type));
			}

			@Override
			public void setValue(@NotNull Object target, @Nullable T value) {
				CustomPropertyAccessor.this.setValue(target, toText(value));
			}
		};
	}

	@Nullable
	private static Object fromText(@Nullable String text, @NotNull Class<?> type) {
		if (type == String.class) {
			return text;
		}
		if (type == DBString.class) {
			return DBString.of(text);
		}
		if (type == DBBoolean.class) {
			return DBBoolean.of(text);
		}
		DBLong seconds;
		try {
			// Text that is not a number reads as unset instead of throwing: "abc" gives an unset
			// DBLong and an unset DBDate.
			seconds = DBLong.of(text, true);
		} catch (NumberFormatException e) {
			seconds = DBLong.of();
		}
		if (type == DBLong.class) {
			return seconds;
		}
		// Stored seconds become milliseconds for DateTime, so "1700000000" gives the instant at
		// 1700000000000 ms.
		return seconds.isSet() ? DBDate.of(new DateTime(seconds.longValue() * 1000L)) : DBDate.of();
	}

	@Nullable
	private static String toText(@Nullable Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof DBDate) {
			DBDate date = (DBDate) value;
			// The division drops milliseconds, so a date written and read back loses its
			// sub-second part; an unset date gives null, which removes the field.
			return date.isSet() ? String.valueOf(date.asDateTime().getMillis() / 1000L) : null;
		}
		if (value instanceof DBString) {
			return ((DBString) value).toString(null);
		}
		if (value instanceof DBLong) {
			return ((DBLong) value).toString(null);
		}
		if (value instanceof DBBoolean) {
			return ((DBBoolean) value).toString(null);
		}
		// Any other value, such as a String, is stored as its toString.
		return value.toString();
	}
}
