package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.collections.Transformer;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * A whole number from the database that may be unset (NULL). Times are kept as seconds since the
 * epoch.
 */
public final class DBLong extends DBType implements Comparable<DBLong> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBLong UNSET = new DBLong(null);

	/** Shows a DBLong holding epoch seconds as a date in the given format, with a fixed text when unset. */
	public static class DateToString implements Transformer {
		@NotNull
		private final DateFormat format;
		@Nullable
		private final String unsetValue;

		public DateToString(@NotNull DateFormat format, @Nullable String unsetValue) {
			this.format = format;
			this.unsetValue = unsetValue;
		}

		@Override
		public Object transform(Object o) {
			// Null or anything other than a DBLong gives unsetValue rather than an exception.
			if (!(o instanceof DBLong) || !((DBLong) o).isSet()) {
				return unsetValue;
			}
			synchronized (format) {
				return format.format(new Date(((DBLong) o).longValue() * 1000L));
			}
		}
	}

	/** Reads a date text in the given format into a DBLong of epoch seconds; blank text is unset. */
	public static class StringToDate implements Transformer {
		@NotNull
		private final DateFormat format;

		public StringToDate(@NotNull DateFormat format) {
			this.format = format;
		}

		@Override
		public Object transform(Object o) {
			// A Date is taken as is; the integer division drops milliseconds, so 1999 ms gives 1 s
			// and -1500 ms gives -1 s.
			if (o instanceof Date) {
				return of(((Date) o).getTime() / 1000L);
			}
			if (o == null || o.toString().trim().length() == 0) {
				return UNSET;
			}
			try {
				Date d;
				synchronized (format) {
					d = format.parse(o.toString().trim());
				}
				return of(d.getTime() / 1000L);
			} catch (ParseException e) {
				// Wrapped in an unchecked exception because transform cannot throw ParseException.
				throw new IllegalArgumentException("Not a date: " + o, e);
			}
		}
	}

	@Nullable
	private final Long value;

	/** An unset value, for the network serialization that rebuilds values from their fields. */
	private DBLong() {
		this(null);
	}

	private DBLong(@Nullable Long value) {
		this.value = value;
	}

	@NotNull
	public static DBLong of() {
		return UNSET;
	}

	@NotNull
	public static DBLong of(long value) {
		return new DBLong(value);
	}

	@NotNull
	public static DBLong of(@Nullable Long value) {
		return value == null ? UNSET : new DBLong(value);
	}

	/** Parses a number; null gives unset. */
	@NotNull
	public static DBLong of(@Nullable String value) {
		// Blank text is not unset here: "" and "  " throw NumberFormatException.
		return of(value, false);
	}

	/**
	 * Parses a number; null gives unset, and with blankIsUnset so does empty or whitespace-only
	 * text. Other text that is not a number throws NumberFormatException.
	 */
	@NotNull
	public static DBLong of(@Nullable String value, boolean blankIsUnset) {
		if (value == null || (blankIsUnset && value.trim().length() == 0)) {
			return UNSET;
		}
		return new DBLong(Long.parseLong(value.trim()));
	}

	/** The number in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBLong of(@Nullable Node node) {
		// Unlike of(String), blank node text gives unset.
		return node == null ? UNSET : of(node.getText(), true);
	}

	/** A point in time as seconds since the epoch; null gives unset. */
	@NotNull
	public static DBLong of(@Nullable Date time) {
		// The division drops milliseconds, so asDate gives back only whole seconds.
		return time == null ? UNSET : new DBLong(time.getTime() / 1000L);
	}

	/** A point in time as seconds since the epoch; null gives unset. */
	@NotNull
	public static DBLong of(@Nullable DateTime time) {
		return time == null ? UNSET : new DBLong(time.getMillis() / 1000L);
	}

	@NotNull
	public static DBLong of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull must be asked right after this read.
		long v = rs.getLong(column);
		return rs.wasNull() ? UNSET : new DBLong(v);
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	/** The number; throws DBUnsetException when unset. */
	public long longValue() {
		if (value == null) {
			throw new DBUnsetException();
		}
		return value;
	}

	/** The number as an int; throws DBUnsetException when unset, ArithmeticException when it doesn't fit. */
	public int intValue() {
		// 3000000000 throws ArithmeticException instead of wrapping.
		return Math.toIntExact(longValue());
	}

	public long longValue(long unsetValue) {
		return value == null ? unsetValue : value;
	}

	/** The number, for values known to be set. */
	public long asLongForce() {
		// Throws IllegalStateException rather than DBUnsetException, so an unset value here shows
		// as a misuse of the method.
		if (value == null) {
			throw new IllegalStateException("Value is not set.");
		}
		return value;
	}

	/** The value read as epoch seconds; throws DBUnsetException when unset. */
	@NotNull
	public Date asDate() {
		return new Date(longValue() * 1000L);
	}

	/** The value read as epoch seconds, for values known to be set. */
	@NotNull
	public Date asDateForce() {
		return new Date(asLongForce() * 1000L);
	}

	/** The value read as epoch seconds; throws DBUnsetException when unset. */
	@NotNull
	public DateTime asDateTime() {
		return new DateTime(longValue() * 1000L);
	}

	/** The value read as epoch seconds, for values known to be set. */
	@NotNull
	public DateTime asDateTimeForce() {
		return new DateTime(asLongForce() * 1000L);
	}

	/** The number as text, or unsetValue when unset. */
	@Nullable
	public String toString(@Nullable String unsetValue) {
		return value == null ? unsetValue : value.toString();
	}

	/** The number as text, or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		return value == null ? "" : value.toString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.BIGINT);
		} else {
			statement.setLong(index, value);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBLong o) {
		return compareUnsetFirst(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBLong)) {
			return false;
		}
		return Objects.equals(value, ((DBLong) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
