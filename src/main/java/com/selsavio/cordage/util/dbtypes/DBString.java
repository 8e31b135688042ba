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
 * A text value from the database that may be unset (NULL).
 */
public final class DBString extends DBType implements Comparable<DBString> {
	private static final long serialVersionUID = 1L;

	@NotNull
	public static final DBString UNSET = new DBString(null);
	/**
	 * EMPTY is set: it differs from UNSET in equals and is stored as '' rather than NULL.
	 */
	@NotNull
	public static final DBString EMPTY = new DBString("");

	/** Turns an editor's String into a DBString; null becomes unset. */
	@NotNull
	public static final Transformer fromString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// Empty text stays set as the empty string. Only null becomes unset.
			return o == null ? UNSET : of(o.toString());
		}
	};

	/** Turns a DBString into its text for an editor, with a fixed text for an unset value. */
	public static class ToString implements Transformer {
		@Nullable
		private final String unsetValue;

		public ToString(@Nullable String unsetValue) {
			this.unsetValue = unsetValue;
		}

		@Override
		public Object transform(Object o) {
			if (o == null) {
				return unsetValue;
			}
			// Input other than null or a DBString throws ClassCastException.
			return ((DBString) o).toString(unsetValue);
		}
	}

	@Nullable
	private final String value;

	/** An unset value, for the network serialization that rebuilds values from their fields. */
	private DBString() {
		this(null);
	}

	private DBString(@Nullable String value) {
		this.value = value;
	}

	@NotNull
	public static DBString of() {
		return UNSET;
	}

	@NotNull
	public static DBString of(@Nullable String value) {
		return value == null ? UNSET : new DBString(value);
	}

	/**
	 * With blankIsUnset, a null, empty or whitespace-only text gives an unset value.
	 */
	@NotNull
	public static DBString of(@Nullable String value, boolean blankIsUnset) {
		if (blankIsUnset && (value == null || value.trim().length() == 0)) {
			return UNSET;
		}
		return of(value);
	}

	/** The same value; null gives an unset value. */
	@NotNull
	public static DBString of(@Nullable DBString value) {
		return value == null ? UNSET : value;
	}

	/** The text of an XML node; a missing node gives an unset value. */
	@NotNull
	public static DBString of(@Nullable Node node) {
		return node == null ? UNSET : of(node.getText());
	}

	@NotNull
	public static DBString of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		// getString returns null for SQL NULL, so no wasNull check is needed.
		return of(rs.getString(column));
	}

	/** The values of the texts, in their order. */
	@NotNull
	public static DBString[] ofAll(@NotNull String... values) {
		DBString[] result = new DBString[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = of(values[i]);
		}
		return result;
	}

	@Override
	public boolean isSet() {
		return value != null;
	}

	/** True when unset or the empty text. */
	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	/** True when unset, blank, or the text "NA" / "N/A" (in any case), as spreadsheets write a missing value. */
	public boolean isEmptyOrNA() {
		if (value == null) {
			return true;
		}
		String t = value.trim();
		return t.length() == 0 || t.equalsIgnoreCase("NA") || t.equalsIgnoreCase("N/A");
	}

	/** The text; throws DBUnsetException when unset. */
	@NotNull
	public String getString() {
		if (value == null) {
			throw new DBUnsetException();
		}
		return value;
	}

	/** True when both are unset, or both set to the same text ignoring case. */
	public boolean equalsIgnoreCase(@NotNull DBString other) {
		// A set value never equals an unset one here, since equalsIgnoreCase(null) is false.
		return value == null ? other.value == null : value.equalsIgnoreCase(other.value);
	}

	/** The number of characters; an unset value has none. */
	public int length() {
		return value == null ? 0 : value.length();
	}

	/**
	 * The two texts with separator between them; when one of them is empty the other is given
	 * alone, and when both are unset the result is unset.
	 */
	@NotNull
	public DBString join(@NotNull DBString other, @NotNull String separator) {
		// With other empty, this is kept unless it is unset: "a".join(EMPTY, "-") is "a", and
		// UNSET.join(EMPTY, "-") is EMPTY.
		if (other.isEmpty()) {
			return value == null ? other : this;
		}
		if (isEmpty()) {
			return other;
		}
		return of(value + separator + other.value);
	}

	/** The text cut into pieces of length characters (the last may be shorter); unset or empty gives none. */
	@NotNull
	public DBString[] splitFixedLength(int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("Length must be positive.");
		}
		if (isEmpty()) {
			return new DBString[0];
		}
		// Rounds up: ten characters in pieces of 4 give three pieces of 4, 4 and 2.
		DBString[] parts = new DBString[(value.length() + length - 1) / length];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = of(value.substring(i * length, Math.min(value.length(), (i + 1) * length)));
		}
		return parts;
	}

	/** The text, or unsetValue when unset. */
	@Nullable
	public String toString(@Nullable String unsetValue) {
		return value == null ? unsetValue : value;
	}

	/** The text, or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		return value == null ? "" : value;
	}

	/** Joins two texts; unset parts count as empty, and the result is unset only when both are. */
	@NotNull
	public DBString plus(@NotNull DBString other) {
		if (value == null && other.value == null) {
			return UNSET;
		}
		// toString turns unset into "", so UNSET.plus(of("x")) is "x".
		return of(toString() + other.toString());
	}

	/** The text repeated count times (an unset value stays unset). */
	@NotNull
	public DBString repeatTimes(int count) {
		if (value == null) {
			return UNSET;
		}
		// The Math.max keeps the capacity from going negative. A count of zero or less gives the
		// set empty string.
		StringBuilder sb = new StringBuilder(value.length() * Math.max(count, 0));
		for (int i = 0; i < count; i++) {
			sb.append(value);
		}
		return of(sb.toString());
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.VARCHAR);
		} else {
			statement.setString(index, value);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		return toString();
	}

	@Override
	public int compareTo(@NotNull DBString o) {
		return compareUnsetFirst(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBString)) {
			return false;
		}
		// Case counts here, and "" does not equal unset.
		return Objects.equals(value, ((DBString) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
