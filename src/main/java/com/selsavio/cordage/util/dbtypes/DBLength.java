package com.selsavio.cordage.util.dbtypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A length from the database that may be unset (NULL). The value is kept, as the database
 * columns hold it, in tenths of a millimeter (an inch is 254).
 */
public final class DBLength extends DBType implements Comparable<DBLength> {
	private static final long serialVersionUID = 1L;

	/**
	 * Every unit conversion rounds to 16 significant digits, half-even.
	 */
	private static final MathContext MC = MathContext.DECIMAL64;

	/** Length units, each with its size in tenths of a millimeter. */
	public enum Unit {
		/**
		 * The factor is the unit's size in tenths of a millimeter, e.g. a foot is 12 × 254 = 3048.
		 * The last number is the decimals toStringWithDecimals rounds to.
		 */
		IN("inches", "in", new BigDecimal("254"), 2),
		FT("feet", "ft", new BigDecimal("3048"), 2),
		MM("millimeters", "mm", new BigDecimal("10"), 0),
		CM("centimeters", "cm", new BigDecimal("100"), 1),
		M("meters", "m", new BigDecimal("10000"), 3);

		@NotNull
		private final String description;
		@NotNull
		private final String abbreviation;
		@NotNull
		private final BigDecimal tenthMm;
		private final int decimals;

		Unit(@NotNull String description, @NotNull String abbreviation, @NotNull BigDecimal tenthMm, int decimals) {
			this.description = description;
			this.abbreviation = abbreviation;
			this.tenthMm = tenthMm;
			this.decimals = decimals;
		}

		/** The unit's name in words, e.g. "inches". */
		@NotNull
		public String getDescription() {
			return description;
		}

		/** A name for lists, e.g. "inches (in)". */
		@NotNull
		public String getDisplayName() {
			return description + " (" + abbreviation + ")";
		}

		/** The short name shown after a number, e.g. "in". */
		@NotNull
		public String getAbbreviation() {
			return abbreviation;
		}

		/** Abbreviations of all units. */
		@NotNull
		public static List<String> getUnits() {
			List<String> names = new ArrayList<String>();
			for (Unit u : values()) {
				names.add(u.abbreviation);
			}
			return names;
		}

		/** Abbreviations of all units. */
		@NotNull
		public static String[] getUnitsNames() {
			List<String> names = getUnits();
			return names.toArray(new String[names.size()]);
		}

		/**
		 * The unit with the given name, abbreviation or display name (any case); throws
		 * IllegalArgumentException when none matches.
		 */
		@NotNull
		public static Unit getByName(@NotNull String name) {
			String n = name.trim();
			for (Unit u : values()) {
				if (u.name().equalsIgnoreCase(n) || u.abbreviation.equalsIgnoreCase(n) || u.description.equalsIgnoreCase(n)
						|| u.getDisplayName().equalsIgnoreCase(n)) {
					return u;
				}
			}
			throw new IllegalArgumentException("Unknown length unit '" + name + "'.");
		}
	}

	@NotNull
	public static final DBLength UNSET = new DBLength(null);

	/** Tenths of a millimeter, or null when unset. */
	@Nullable
	private final BigDecimal tenthMm;

	private DBLength(@Nullable BigDecimal tenthMm) {
		this.tenthMm = tenthMm;
	}

	@NotNull
	public static DBLength of() {
		return UNSET;
	}

	@NotNull
	public static DBLength of(@NotNull BigDecimal amount, @NotNull Unit unit) {
		// 2.5 in becomes 2.5 × 254 = 635 tenths of a millimeter.
		return new DBLength(amount.multiply(unit.tenthMm, MC));
	}

	/** An unset decimal gives an unset length. */
	@NotNull
	public static DBLength of(@NotNull DBDecimal amount, @NotNull Unit unit) {
		return amount.isSet() ? of(amount.getValue(), unit) : UNSET;
	}

	/**
	 * A number in the given unit; null or blank text gives unset, other text that is not a number
	 * throws NumberFormatException.
	 */
	@NotNull
	public static DBLength of(@Nullable String amount, @NotNull Unit unit) {
		return of(DBDecimal.of(amount, true), unit);
	}

	/** A number followed by its unit, e.g. "12 in" or "30.5 cm". */
	@NotNull
	public static DBLength of(@NotNull String text) {
		// Trimming first keeps split from giving an empty first part. "12in" is a single part and
		// is rejected; the number and unit must be separated by whitespace.
		String[] parts = text.trim().split("\\s+");
		if (parts.length != 2) {
			throw new NumberFormatException("Not a length with a unit: '" + text + "'.");
		}
		Unit unit;
		try {
			unit = Unit.getByName(parts[1]);
		} catch (IllegalArgumentException e) {
			// Rethrown as NumberFormatException so that a bad number and a bad unit both reach
			// callers as one exception type.
			throw new NumberFormatException("Unknown length unit in '" + text + "'.");
		}
		// Text such as "12x in" throws NumberFormatException here.
		return of(new BigDecimal(parts[0]), unit);
	}

	@NotNull
	public static DBLength of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		BigDecimal v = rs.getBigDecimal(column);
		// The column is taken as tenths of a millimeter, with no conversion.
		return v == null ? UNSET : new DBLength(v);
	}

	@Override
	public boolean isSet() {
		return tenthMm != null;
	}

	/** The length in the given unit; throws DBUnsetException when unset. */
	@NotNull
	public BigDecimal getValue(@NotNull Unit unit) {
		if (tenthMm == null) {
			throw new DBUnsetException();
		}
		// 1000 tenths in inches is 1000 / 254 = 3.937007874015748, cut to 16 digits.
		return tenthMm.divide(unit.tenthMm, MC);
	}

	/** The number in the given unit, rounded to that unit's usual decimals, or unsetValue when unset. */
	@Nullable
	public String toStringWithDecimals(@NotNull Unit unit, @Nullable String unsetValue) {
		if (tenthMm == null) {
			return unsetValue;
		}
		// 1000 tenths gives "3.94" in inches and "0.100" in meters.
		return getValue(unit).setScale(unit.decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** The number of tenths of a millimeter, or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		// stripTrailingZeros alone would print 600 as "6E+2"; toPlainString keeps it "600", and
		// 635.000 prints as "635".
		return tenthMm == null ? "" : tenthMm.stripTrailingZeros().toPlainString();
	}

	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (tenthMm == null) {
			statement.setNull(index, Types.DECIMAL);
		} else {
			// Extra digits left by a unit conversion are rounded half-up to three decimals before
			// they are stored.
			setDecimal(statement, index, tenthMm.setScale(3, RoundingMode.HALF_UP));
		}
	}

	/** The length in inches with two decimals; unset is the empty string. */
	@Override
	@NotNull
	public String toCsvString() {
		String s = toStringWithDecimals(Unit.IN, "");
		// With "" passed as unsetValue, s is never null here.
		return s == null ? "" : s;
	}

	@Override
	public int compareTo(@NotNull DBLength o) {
		return compareUnsetFirst(tenthMm, o.tenthMm);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBLength)) {
			return false;
		}
		return sameNumber(tenthMm, ((DBLength) o).tenthMm);
	}

	@Override
	public int hashCode() {
		return numberHash(tenthMm);
	}
}
