/*
 * A time of day that may be unset, kept as a count of seconds since midnight. The factory checks
 * each field's range before storing the count, and the getters derive hours, minutes and seconds
 * from it. toString builds the "HH:mm:ss" text that fillIn hands to Time.valueOf.
 */
package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A time of day (hours, minutes, seconds) that may be unset.
 */
public final class DBTimeOfDay extends DBType {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBTimeOfDay UNSET = new DBTimeOfDay(null);

	/** Seconds since midnight, or null when unset. */
	@Nullable
	private final Integer seconds;

	private DBTimeOfDay(@Nullable Integer seconds) {
		this.seconds = seconds;
	}

	@NotNull
	public static DBTimeOfDay of() {
		return UNSET;
	}

	@NotNull
	public static DBTimeOfDay of(int hours, int minutes, int seconds) {
		if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59 || seconds < 0 || seconds > 59) {
			throw new IllegalArgumentException("Not a time of day: " + hours + ":" + minutes + ":" + seconds);
		}
		// For example, 13:05:09 is stored as 13*3600 + 5*60 + 9 = 47109.
		return new DBTimeOfDay(hours * 3600 + minutes * 60 + seconds);
	}

	/** The current local time of day. */
	@NotNull
	public static DBTimeOfDay now() {
		Calendar c = Calendar.getInstance();
		// HOUR_OF_DAY runs 0 to 23, unlike the 12-hour HOUR, so it passes the range check in of.
		return of(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	@Override
	public boolean isSet() {
		return seconds != null;
	}

	/**
	 * Shared by the getters so that reading an unset value throws DBUnsetException.
	 */
	private int seconds() {
		if (seconds == null) {
			throw new DBUnsetException();
		}
		return seconds;
	}

	public int getHours() {
		return seconds() / 3600;
	}

	public int getMinutes() {
		// For 47109 seconds: 47109 / 60 = 785 minutes, and 785 % 60 = 5.
		return seconds() / 60 % 60;
	}

	public int getSeconds() {
		return seconds() % 60;
	}

	/** "HH:mm:ss", or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		return seconds == null ? "" : String.format("%02d:%02d:%02d", getHours(), getMinutes(), getSeconds());
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (seconds == null) {
			statement.setNull(index, Types.TIME);
		} else {
			// Time.valueOf parses "hh:mm:ss", so toString must keep exactly this two-digit,
			// colon-separated form.
			statement.setTime(index, Time.valueOf(toString()));
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBTimeOfDay)) {
			return false;
		}
		Integer other = ((DBTimeOfDay) o).seconds;
		return seconds == null ? other == null : seconds.equals(other);
	}

	@Override
	public int hashCode() {
		return seconds == null ? 0 : seconds.hashCode();
	}
}
