package com.selsavio.cordage.util.dbtypes;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An exact decimal number from the database that may be unset (NULL).
 */
public final class DBDecimal extends DBType implements Comparable<DBDecimal> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBDecimal UNSET = new DBDecimal(null);

	@Nullable
	private final BigDecimal value;

	private DBDecimal(@Nullable BigDecimal value) {
		this.value = value;
	}

	@NotNull
	public static DBDecimal of() {
		return UNSET;
	}

	@NotNull
	public static DBDecimal of(@Nullable BigDecimal value) {
		return value == null ? UNSET : new DBDecimal(value);
	}

	@NotNull
	public static DBDecimal of(long value) {
		return new DBDecimal(BigDecimal.valueOf(value));
	}

	@NotNull
	public static DBDecimal of(double value) {
		// BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1 and not the long
		// binary expansion of the double.
		return new DBDecimal(BigDecimal.valueOf(value));
	}

	/** Parses a number; null gives unset, other text that is not a number throws NumberFormatException. */
	@NotNull
	public static DBDecimal of(@Nullable String value) {
		// Blank text is not unset here: empty text reaches the BigDecimal constructor and throws
		// NumberFormatException.
		return of(value, false);
	}

	/**
	 * Parses a number; null gives unset, and with blankIsUnset so does empty or whitespace-only
	 * text. Other text that is not a number throws NumberFormatException.
	 */
	@NotNull
	public static DBDecimal of(@Nullable String value, boolean blankIsUnset) {
		if (value == null || (blankIsUnset && value.trim().length() == 0)) {
			return UNSET;
		}
		// Trimmed before parsing. The scale of the text is kept: "12.50" gives scale 2.
		return new DBDecimal(new BigDecimal(value.trim()));
	}

	/** The number in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBDecimal of(@Nullable Node node) {
		// XML text that is blank counts as unset instead of throwing.
		return node == null ? UNSET : of(node.getText(), true);
	}

	@NotNull
	public static DBDecimal of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		// getBigDecimal gives null for a NULL column, which of(BigDecimal) turns into unset.
		return of(rs.getBigDecimal(column));
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	/** The number; throws DBUnsetException when unset. */
	@NotNull
	public BigDecimal getValue() {
		if (value == null) {
			throw new DBUnsetException();
		}
		return value;
	}

	/** The number; throws DBUnsetException when unset. */
	public double doubleValue() {
		return getValue().doubleValue();
	}

	@Override
	@NotNull
	public String toString() {
		// toPlainString never uses an exponent: 1E+3 prints as 1000.
		return value == null ? "" : value.toPlainString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.DECIMAL);
		} else {
			setDecimal(statement, index, value);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBDecimal o) {
		return compareUnsetFirst(value, o.value);
	}

	/** Two decimals are equal when they hold the same number, whatever their scale. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBDecimal)) {
			return false;
		}
		return sameNumber(value, ((DBDecimal) o).value);
	}

	@Override
	public int hashCode() {
		// Must agree with equals, which ignores scale, so 2.0 and 2.00 have to hash alike.
		return numberHash(value);
	}
}
