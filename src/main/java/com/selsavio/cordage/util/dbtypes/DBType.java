package com.selsavio.cordage.util.dbtypes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the database value types: a value that may be unset (SQL NULL) and that knows how to
 * fill itself into a statement parameter.
 */
public abstract class DBType implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Set when the program runs against the sqlite test database, which stores some types differently. */
	public static boolean isSqlite = false;

	/** True when a value is present. */
	public abstract boolean isSet();

	/** Writes the value (or a typed NULL) into the statement parameter at index. */
	public abstract void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException;

	/**
	 * Fills a decimal parameter; sqlite keeps decimals as floating point numbers, so there the
	 * value is given as a double, which sqlite compares and sums as a number.
	 */
	protected static void setDecimal(@NotNull PreparedStatement statement, int index, @NotNull BigDecimal value) throws SQLException {
		if (isSqlite) {
			// A double keeps only about 15 to 17 significant digits, so longer decimals lose their
			// last digits here.
			statement.setDouble(index, value.doubleValue());
		} else {
			statement.setBigDecimal(index, value);
		}
	}

	/** Compares two values, an unset (null) one before any set one. */
	protected static <V extends Comparable<V>> int compareUnsetFirst(@Nullable V value, @Nullable V other) {
		if (value == null) {
			// An unset value sorts before every set one, and two unset values compare as equal.
			return other == null ? 0 : -1;
		}
		if (other == null) {
			return 1;
		}
		return value.compareTo(other);
	}

	/** Whether two decimals are the same number, whatever their scale; two unset ones are the same. */
	protected static boolean sameNumber(@Nullable BigDecimal value, @Nullable BigDecimal other) {
		// compareTo ignores scale, so 1.0 and 1.00 are the same number here, though
		// BigDecimal.equals calls them different.
		return value == null ? other == null : other != null && value.compareTo(other) == 0;
	}

	/** A hash of a decimal that is the same for the same number at any scale. */
	protected static int numberHash(@Nullable BigDecimal value) {
		// Stripping trailing zeros gives 1.0 and 1.00 the same hash, which keeps this in step with
		// sameNumber.
		return value == null ? 0 : value.stripTrailingZeros().hashCode();
	}

	/** The value as written in a CSV export; an unset value is an empty string. */
	@NotNull
	public abstract String toCsvString();
}
