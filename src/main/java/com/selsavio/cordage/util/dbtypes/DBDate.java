package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;

/**
 * A point in time from a DATETIME column that may be unset (NULL).
 */
public final class DBDate extends DBType implements Comparable<DBDate> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBDate UNSET = new DBDate(null);

	/** Milliseconds since the epoch, or null when unset. */
	@Nullable
	private final Long millis;

	private DBDate(@Nullable Long millis) {
		this.millis = millis;
	}

	@NotNull
	public static DBDate of() {
		return UNSET;
	}

	@NotNull
	public static DBDate of(@Nullable ReadableInstant instant) {
		return instant == null ? UNSET : new DBDate(instant.getMillis());
	}

	@NotNull
	public static DBDate of(@Nullable Date date) {
		return date == null ? UNSET : new DBDate(date.getTime());
	}

	/** The time a DBLong of seconds since the epoch stands for; unset stays unset. */
	@NotNull
	public static DBDate of(@NotNull DBLong epochSeconds) {
		// Seconds times 1000; for example, 90 seconds gives 90000 milliseconds. The long product
		// overflows only for seconds beyond Long.MAX_VALUE / 1000.
		return epochSeconds.isSet() ? new DBDate(epochSeconds.longValue() * 1000L) : UNSET;
	}

	@NotNull
	public static DBDate of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		// getTimestamp gives null for a NULL column, so no wasNull check is needed.
		Timestamp t = rs.getTimestamp(column);
		return t == null ? UNSET : new DBDate(t.getTime());
	}

	@Override
	public boolean isSet() {
		return millis != null;
	}

	/** The time; throws DBUnsetException when unset. */
	@NotNull
	public DateTime asDateTime() {
		if (millis == null) {
			throw new DBUnsetException();
		}
		// The DateTime is in the JVM's default time zone; only the instant is kept here.
		return new DateTime(millis.longValue());
	}

	/** The time, for values known to be set. */
	@NotNull
	public DateTime asDateTimeForce() {
		// Unlike asDateTime, an unset value throws IllegalStateException here, not
		// DBUnsetException.
		if (millis == null) {
			throw new IllegalStateException("Value is not set.");
		}
		return new DateTime(millis.longValue());
	}

	/** The time in the given format, or unsetValue when unset. */
	@Nullable
	public String toString(@NotNull DateTimeFormatter formatter, @Nullable String unsetValue) {
		return millis == null ? unsetValue : formatter.print(millis.longValue());
	}

	@Override
	@NotNull
	public String toString() {
		// ISO text in the default time zone, or the empty string when unset.
		return millis == null ? "" : new DateTime(millis.longValue()).toString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (millis == null) {
			statement.setNull(index, Types.TIMESTAMP);
		} else {
			statement.setTimestamp(index, new Timestamp(millis));
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		// CSV uses the same ISO text, empty when unset.
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBDate o) {
		return compareUnsetFirst(millis, o.millis);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBDate)) {
			return false;
		}
		// Only the instant is compared, so the same moment read in different time zones is equal.
		return Objects.equals(millis, ((DBDate) o).millis);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(millis);
	}
}
