package com.selsavio.cordage.util.dbtypes;

import java.io.Serializable;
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

	/** The value as written in a CSV export; an unset value is an empty string. */
	@NotNull
	public abstract String toCsvString();
}
