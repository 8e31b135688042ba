package com.selsavio.cordage.util.dbtypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.apache.commons.collections.Transformer;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A yes/no value from the database that may be unset (NULL).
 */
public final class DBBoolean extends DBType implements Comparable<DBBoolean> {
	private static final long serialVersionUID = 1L;

	/**
	 * Every factory method returns one of these three constants rather than a new object.
	 */
	@NotNull
	public static final DBBoolean TRUE = new DBBoolean(Boolean.TRUE);
	@NotNull
	public static final DBBoolean FALSE = new DBBoolean(Boolean.FALSE);
	@NotNull
	public static final DBBoolean UNSET = new DBBoolean(null);

	/** Reads "Yes"/"No" text from an editor; anything else is unset. */
	@NotNull
	public static final Transformer fromYesNoString = new Transformer() {
		@Override
		public Object transform(Object o) {
			if (o == null) {
				return UNSET;
			}
			// Trimmed, so " Yes " counts as yes.
			String s = o.toString().trim();
			if (s.equalsIgnoreCase("yes")) {
				return TRUE;
			}
			if (s.equalsIgnoreCase("no")) {
				return FALSE;
			}
			return UNSET;
		}
	};

	/** Shows a DBBoolean as "Yes", "No", or the empty string when unset. */
	@NotNull
	public static final Transformer toYesNoString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// Anything that isn't a set DBBoolean, null included, shows as the empty string.
			if (!(o instanceof DBBoolean) || !((DBBoolean) o).isSet()) {
				return "";
			}
			return ((DBBoolean) o).booleanValue() ? "Yes" : "No";
		}
	};

	@Nullable
	private final Boolean value;

	private DBBoolean(@Nullable Boolean value) {
		this.value = value;
	}

	@NotNull
	public static DBBoolean of() {
		return UNSET;
	}

	@NotNull
	public static DBBoolean of(boolean value) {
		return value ? TRUE : FALSE;
	}

	@NotNull
	public static DBBoolean of(@Nullable Boolean value) {
		return value == null ? UNSET : of(value.booleanValue());
	}

	/**
	 * Reads "true", "yes", "y" or "1" as true and "false", "no", "n" or "0" as false (any case);
	 * null, blank or other text is unset.
	 */
	@NotNull
	public static DBBoolean of(@Nullable String value) {
		if (value == null) {
			return UNSET;
		}
		String s = value.trim();
		// Takes more than fromYesNoString: true/false, y/n and 1/0 as well as yes/no.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) {
			return TRUE;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equals("0")) {
			return FALSE;
		}
		return UNSET;
	}

	/** The value in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBBoolean of(@Nullable Node node) {
		return node == null ? UNSET : of(node.getText());
	}

	@NotNull
	public static DBBoolean of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		// getBoolean gives false for a NULL column, so only wasNull tells unset apart from false.
		boolean v = rs.getBoolean(column);
		return rs.wasNull() ? UNSET : of(v);
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	/** The value; throws DBUnsetException when unset. */
	public boolean booleanValue() {
		if (value == null) {
			throw new DBUnsetException();
		}
		return value;
	}

	/**
	 * Gives unsetValue instead of throwing when unset.
	 */
	public boolean booleanValue(boolean unsetValue) {
		return value == null ? unsetValue : value;
	}

	/** The opposite value; unset stays unset. */
	@NotNull
	public DBBoolean negative() {
		return value == null ? UNSET : of(!value);
	}

	/** True only when set and true. */
	public boolean isTrue() {
		return Boolean.TRUE.equals(value);
	}

	/** True only when set and false. */
	public boolean isFalse() {
		return Boolean.FALSE.equals(value);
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
			// Written as TINYINT 1 or 0, so NULL is sent with that same type.
			statement.setNull(index, Types.TINYINT);
		} else {
			statement.setInt(index, value ? 1 : 0);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		// Unlike toString, which gives "true"/"false", CSV text is "Yes"/"No", and empty when
		// unset.
		return value == null ? "" : (value ? "Yes" : "No");
	}

	/** Orders unset before false before true. */
	@Override
	public int compareTo(@NotNull DBBoolean o) {
		// Ranks lie from 0 to 2, so the difference can't overflow. For example, true against unset
		// gives 2.
		return rank() - o.rank();
	}

	private int rank() {
		return value == null ? 0 : (value ? 2 : 1);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBBoolean)) {
			return false;
		}
		// Equal when both hold the same value; two unset values are equal.
		return Objects.equals(value, ((DBBoolean) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
