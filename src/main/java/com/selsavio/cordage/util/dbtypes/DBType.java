package com.selsavio.cordage.util.dbtypes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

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
			statement.setDouble(index, value.doubleValue());
		} else {
			statement.setBigDecimal(index, value);
		}
	}

	/** The value as written in a CSV export; an unset value is an empty string. */
	@NotNull
	public abstract String toCsvString();
}
