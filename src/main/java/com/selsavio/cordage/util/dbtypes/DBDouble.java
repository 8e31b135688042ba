/*
 * Holds a floating point value that may be unset, in an immutable object. The of factories turn a
 * double, trimmed text or an XML node's text into a new instance, or into the shared UNSET when
 * there is nothing to read. fillIn, toString and toCsvString write it out as a DOUBLE parameter or
 * as text, with unset becoming SQL NULL or the empty string.
 */
package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A floating point number from the database that may be unset (NULL).
 */
public final class DBDouble extends DBType implements Comparable<DBDouble> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBDouble UNSET = new DBDouble(null);

	@Nullable
	private final Double value;

	private DBDouble(@Nullable Double value) {
		this.value = value;
	}

	@NotNull
	public static DBDouble of() {
		return UNSET;
	}

	@NotNull
	public static DBDouble of(double value) {
		return new DBDouble(value);
	}

	/** Parses a number; null, empty or whitespace-only text gives unset. */
	@NotNull
	public static DBDouble of(@Nullable String value) {
		if (value == null || value.trim().length() == 0) {
			return UNSET;
		}
		// Trimming first lets " 2.5 " parse, while text such as "abc" makes Double.parseDouble
		// throw NumberFormatException instead of giving unset.
		return new DBDouble(Double.parseDouble(value.trim()));
	}

	/** The number in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBDouble of(@Nullable Node node) {
		return node == null ? UNSET : of(node.getText());
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	public double doubleValue(double unsetValue) {
		return value == null ? unsetValue : value;
	}

	@Override
	@NotNull
	public String toString() {
		return value == null ? "" : value.toString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.DOUBLE);
		} else {
			statement.setDouble(index, value);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBDouble o) {
		return compareUnsetFirst(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBDouble)) {
			return false;
		}
		// Double.equals counts NaN as equal to NaN and 0.0 as different from -0.0, so equals and
		// hashCode follow those rules rather than those of ==.
		return Objects.equals(value, ((DBDouble) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
