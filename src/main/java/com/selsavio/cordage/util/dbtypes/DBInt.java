/*
 * Holds an int that may be unset, in an immutable object. Values come in through the of factories
 * from an int, an Integer, trimmed text, an XML node's text or a ResultSet column. They go out
 * through intValue, which throws DBUnsetException when unset; through the fallback forms of
 * intValue and toString; or through fillIn, as an INTEGER parameter or SQL NULL. add builds a new
 * instance and leaves this one unchanged.
 */
package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An integer from the database that may be unset (NULL).
 */
public final class DBInt extends DBType implements Comparable<DBInt> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBInt UNSET = new DBInt(null);

	@Nullable
	private final Integer value;

	private DBInt(@Nullable Integer value) {
		this.value = value;
	}

	@NotNull
	public static DBInt of() {
		return UNSET;
	}

	@NotNull
	public static DBInt of(int value) {
		return new DBInt(value);
	}

	@NotNull
	public static DBInt of(@Nullable Integer value) {
		return value == null ? UNSET : new DBInt(value);
	}

	/** Parses a number; null, empty or whitespace-only text gives unset. */
	@NotNull
	public static DBInt of(@Nullable String value) {
		if (value == null || value.trim().length() == 0) {
			return UNSET;
		}
		// Text such as "1.5", or a number beyond the int range, makes Integer.parseInt throw
		// NumberFormatException; only null or blank text gives unset.
		return new DBInt(Integer.parseInt(value.trim()));
	}

	/** The number in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBInt of(@Nullable Node node) {
		return node == null ? UNSET : of(node.getText());
	}

	@NotNull
	public static DBInt of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		int v = rs.getInt(column);
		// getInt returns 0 for a NULL column, so wasNull is needed to tell NULL apart from a
		// stored 0.
		return rs.wasNull() ? UNSET : new DBInt(v);
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	/** The number; throws DBUnsetException when unset. */
	public int intValue() {
		if (value == null) {
			throw new DBUnsetException();
		}
		return value;
	}

	public int intValue(int unsetValue) {
		return value == null ? unsetValue : value;
	}

	/** The sum; throws DBUnsetException when unset. */
	@NotNull
	public DBInt add(int amount) {
		// The sum uses plain int arithmetic and wraps on overflow: Integer.MAX_VALUE plus 1 gives
		// Integer.MIN_VALUE.
		return of(intValue() + amount);
	}

	@Nullable
	public String toString(@Nullable String unsetValue) {
		return value == null ? unsetValue : value.toString();
	}

	@Override
	@NotNull
	public String toString() {
		return value == null ? "" : value.toString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.INTEGER);
		} else {
			statement.setInt(index, value);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBInt o) {
		return compareUnsetFirst(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBInt)) {
			return false;
		}
		return Objects.equals(value, ((DBInt) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
