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

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A weight from the database that may be unset (NULL). The value is kept in decimilligrams (DMG,
 * a ten-thousandth of a gram), which is also its plain text form; database columns hold grams.
 */
public final class DBWeight extends DBType implements Comparable<DBWeight> {
	private static final long serialVersionUID = 1L;

	/** DMG in one gram, the unit of the database columns. */
	private static final BigDecimal DMG_PER_GRAM = BigDecimal.valueOf(10000);

	/**
	 * Conversions and divisions round to 16 significant digits, so a result like a third doesn't
	 * throw ArithmeticException.
	 */
	private static final MathContext MC = MathContext.DECIMAL64;

	/** Weight units, each with its size in decimilligrams. */
	public enum Unit {
		/**
		 * 4535923.7 dmg is 453.59237 g; the last value is the number of decimals this unit is
		 * usually shown with.
		 */
		LBS("pounds", "lbs", new BigDecimal("4535923.7"), 2),
		/**
		 * One sixteenth of a pound: 4535923.7 / 16 = 283495.23125.
		 */
		OZ("ounces", "oz", new BigDecimal("283495.23125"), 1),
		KG("kilograms", "kg", new BigDecimal("10000000"), 3),
		G("grams", "g", new BigDecimal("10000"), 0),
		MG("milligrams", "mg", new BigDecimal("10"), 0),
		DMG("decimilligrams", "dmg", BigDecimal.ONE, 0);

		/** The units offered to users. */
		private static final Unit[] VISIBLE = {LBS, OZ, KG, G};

		@NotNull
		private final String description;
		@NotNull
		private final String abbreviation;
		@NotNull
		private final BigDecimal dmg;
		private final int decimals;

		Unit(@NotNull String description, @NotNull String abbreviation, @NotNull BigDecimal dmg, int decimals) {
			this.description = description;
			this.abbreviation = abbreviation;
			this.dmg = dmg;
			this.decimals = decimals;
		}

		/** The unit's name in words, e.g. "pounds". */
		@NotNull
		public String getDescription() {
			return description;
		}

		/** A name for lists, e.g. "pounds (lbs)". */
		@NotNull
		public String getDisplayName() {
			return description + " (" + abbreviation + ")";
		}

		/** The short name shown after a number, e.g. "lbs". */
		@NotNull
		public String getAbbreviation() {
			return abbreviation;
		}

		/** The units offered to users, in the order they are listed. */
		@NotNull
		public static Unit[] getVisibleWeightUnits() {
			// A copy, so callers can't change the shared list.
			return VISIBLE.clone();
		}

		/** Abbreviations of the units offered to users. */
		@NotNull
		public static String[] getVisibleWeightUnitsNames() {
			String[] names = new String[VISIBLE.length];
			for (int i = 0; i < VISIBLE.length; i++) {
				names[i] = VISIBLE[i].abbreviation;
			}
			return names;
		}

		/** Abbreviations of the units offered to users. */
		@NotNull
		public static List<String> getUnits() {
			List<String> names = new ArrayList<String>();
			for (Unit u : VISIBLE) {
				names.add(u.abbreviation);
			}
			return names;
		}
	}

	/** Reads editor text as a weight in the given unit; blank text is unset. */
	public static class FromString implements Transformer {
		@NotNull
		private final Unit unit;

		public FromString(@NotNull Unit unit) {
			this.unit = unit;
		}

		@Override
		public Object transform(Object o) {
			// Null, empty or whitespace-only input gives UNSET.
			if (o == null || o.toString().trim().length() == 0) {
				return UNSET;
			}
			return parse(o.toString(), unit);
		}
	}

	/** Shows a weight as a number in the given unit with the given decimals, with a fixed text when unset. */
	public static class ToString implements Transformer {
		@NotNull
		private final Unit unit;
		private final int decimals;
		@Nullable
		private final String unsetValue;

		public ToString(@NotNull Unit unit, int decimals, @Nullable String unsetValue) {
			this.unit = unit;
			this.decimals = decimals;
			this.unsetValue = unsetValue;
		}

		@Override
		public Object transform(Object o) {
			// Anything that isn't a DBWeight, null included, shows as unsetValue.
			if (!(o instanceof DBWeight)) {
				return unsetValue;
			}
			return ((DBWeight) o).toStringWithDecimals(unit, decimals, unsetValue);
		}
	}

	@NotNull
	public static final DBWeight UNSET = new DBWeight(null);

	/** Decimilligrams, or null when unset. */
	@Nullable
	private final BigDecimal dmg;

	private DBWeight(@Nullable BigDecimal dmg) {
		this.dmg = dmg;
	}

	@NotNull
	public static DBWeight of() {
		return UNSET;
	}

	/** A weight of the given number of decimilligrams. */
	@NotNull
	public static DBWeight of(long dmg) {
		return new DBWeight(BigDecimal.valueOf(dmg));
	}

	@NotNull
	public static DBWeight of(double amount, @NotNull Unit unit) {
		// BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1 rather than
		// its exact binary expansion.
		return of(BigDecimal.valueOf(amount), unit);
	}

	@NotNull
	public static DBWeight of(@NotNull BigDecimal amount, @NotNull Unit unit) {
		// For example, 2 lbs gives 2 * 4535923.7 = 9071847.4 dmg.
		return new DBWeight(amount.multiply(unit.dmg, MC));
	}

	/** An unset decimal gives an unset weight. */
	@NotNull
	public static DBWeight of(@NotNull DBDecimal amount, @NotNull Unit unit) {
		return amount.isSet() ? of(amount.getValue(), unit) : UNSET;
	}

	/**
	 * A number in the given unit; null or blank text gives unset, other text that is not a number
	 * throws NumberFormatException.
	 */
	@NotNull
	public static DBWeight of(@Nullable String amount, @NotNull Unit unit) {
		return of(DBDecimal.of(amount, true), unit);
	}

	/** A number followed by its unit, e.g. "3 lbs" or "1.5 kg". */
	@NotNull
	public static DBWeight of(@NotNull String text) {
		// The text must be exactly a number and a unit separated by whitespace; "3lbs" or "1 000
		// g" are rejected.
		String[] parts = text.trim().split("\\s+");
		if (parts.length != 2) {
			throw new NumberFormatException("Not a weight with a unit: '" + text + "'.");
		}
		Unit unit = getUnitConstant(parts[1]);
		if (unit == null) {
			throw new NumberFormatException("Unknown weight unit in '" + text + "'.");
		}
		return of(new BigDecimal(parts[0]), unit);
	}

	/** Reads a column of grams. */
	@NotNull
	public static DBWeight of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		BigDecimal grams = rs.getBigDecimal(column);
		// Grams times 10000 is exact; 1.25 g gives 12500.00 dmg.
		return grams == null ? UNSET : new DBWeight(grams.multiply(DMG_PER_GRAM));
	}

	/**
	 * A number with an optional unit after it ("2.5" or "2.5 kg"); without one the number is in
	 * defaultUnit. Text that is not a weight throws NumberFormatException.
	 */
	@NotNull
	public static DBWeight parse(@NotNull String text, @NotNull Unit defaultUnit) {
		String t = text.trim();
		int i = 0;
		// The leading run of digits, points and signs is the number and the rest is the unit, so
		// "2.5kg" works without a space. "1e3" leaves the unit "e3", which is unknown.
		while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.' || t.charAt(i) == '-' || t.charAt(i) == '+')) {
			i++;
		}
		String number = t.substring(0, i);
		String unitName = t.substring(i).trim();
		Unit unit = defaultUnit;
		if (unitName.length() > 0) {
			unit = getUnitConstant(unitName);
			if (unit == null) {
				throw new NumberFormatException("Unknown weight unit '" + unitName + "'.");
			}
		}
		// Text with no leading number, e.g. "kg", leaves an empty number, which BigDecimal rejects
		// with NumberFormatException.
		return of(new BigDecimal(number), unit);
	}

	/**
	 * The unit with the given name, abbreviation or display name (any case; "lb" and "ozs" are
	 * accepted too), or null when none matches.
	 */
	@Nullable
	public static Unit getUnitConstant(@Nullable String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim();
		for (Unit u : Unit.values()) {
			// The first unit in declaration order that matches wins.
			if (u.name().equalsIgnoreCase(n) || u.abbreviation.equalsIgnoreCase(n) || u.description.equalsIgnoreCase(n)
					|| u.getDisplayName().equalsIgnoreCase(n)) {
				return u;
			}
		}
		// The singular forms are no unit's name or abbreviation, so they are matched here.
		if (n.equalsIgnoreCase("lb") || n.equalsIgnoreCase("pound")) {
			return Unit.LBS;
		}
		if (n.equalsIgnoreCase("ounce")) {
			return Unit.OZ;
		}
		return null;
	}

	@Override
	public boolean isSet() {
		return dmg != null;
	}

	@NotNull
	private BigDecimal dmg() {
		if (dmg == null) {
			throw new DBUnsetException();
		}
		return dmg;
	}

	/** True when set and zero. */
	public boolean isZero() {
		// An unset weight is not zero.
		return dmg != null && dmg.signum() == 0;
	}

	/** The weight in the given unit; throws DBUnsetException when unset. */
	@NotNull
	public BigDecimal getValue(@NotNull Unit unit) {
		// 10000 dmg in KG is 10000 / 10000000 = 0.001.
		return dmg().divide(unit.dmg, MC);
	}

	/** The weight in the given unit; throws DBUnsetException when unset. */
	public double doubleValue(@NotNull Unit unit) {
		return getValue(unit).doubleValue();
	}

	/** The sum; an unset part counts as nothing, and the sum of two unset weights is unset. */
	@NotNull
	public DBWeight plus(@NotNull DBWeight other) {
		if (dmg == null) {
			// Hands back other itself, which may be UNSET; no new object is made.
			return other;
		}
		if (other.dmg == null) {
			return this;
		}
		return new DBWeight(dmg.add(other.dmg));
	}

	/** The weight times factor; throws DBUnsetException when unset. */
	@NotNull
	public DBWeight multiply(int factor) {
		return new DBWeight(dmg().multiply(BigDecimal.valueOf(factor)));
	}

	/** The weight divided by divisor; throws DBUnsetException when unset. */
	@NotNull
	public DBWeight divide(int divisor) {
		// A divisor of 0 throws ArithmeticException.
		return new DBWeight(dmg().divide(BigDecimal.valueOf(divisor), MC));
	}

	/** The number in the given unit rounded to decimals places, or unsetValue when unset. */
	@Nullable
	public String toStringWithDecimals(@NotNull Unit unit, int decimals, @Nullable String unsetValue) {
		if (dmg == null) {
			return unsetValue;
		}
		// 4535923.7 dmg in LBS with 2 decimals gives "1.00".
		return getValue(unit).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** The number in decimilligrams rounded to decimals places, or the empty string when unset. */
	@NotNull
	public String toStringWithDecimals(int decimals) {
		return dmg == null ? "" : dmg.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** The number in the given unit with that unit's usual decimals; throws DBUnsetException when unset. */
	@NotNull
	public String toStringWithUnitDecimals(@NotNull Unit unit) {
		// Called only so an unset value throws instead of giving "".
		dmg();
		return toStringWithDecimals(unit, unit.decimals, "");
	}

	/** The number in the given unit with that unit's usual decimals, or unsetValue when unset. */
	@Nullable
	public String toStringWithUnitDecimals(@NotNull Unit unit, @Nullable String unsetValue) {
		return toStringWithDecimals(unit, unit.decimals, unsetValue);
	}

	/** The number in the given unit with that unit's usual decimals; throws DBUnsetException when unset. */
	@NotNull
	public String toString(@NotNull Unit unit) {
		return toStringWithUnitDecimals(unit);
	}

	/** The number of decimilligrams, or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		// toPlainString avoids exponent form: 12500.00 strips to 1.25E+4 but prints as "12500".
		return dmg == null ? "" : dmg.stripTrailingZeros().toPlainString();
	}

	/** Fills the weight in grams. */
	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (dmg == null) {
			statement.setNull(index, Types.DECIMAL);
		} else {
			// Grams with 5 decimals, rounded half up; 12345 dmg gives 1.23450.
			setDecimal(statement, index, dmg.divide(DMG_PER_GRAM, 5, RoundingMode.HALF_UP));
		}
	}

	/** The weight in pounds with two decimals; unset is the empty string. */
	@Override
	@NotNull
	public String toCsvString() {
		return dmg == null ? "" : toStringWithDecimals(Unit.LBS, 2, "");
	}

	@Override
	public int compareTo(@NotNull DBWeight o) {
		// Unset weights sort before set ones.
		return compareUnsetFirst(dmg, o.dmg);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBWeight)) {
			return false;
		}
		// Compared as numbers, so a scale of 2 read from a column equals a scale of 0.
		return sameNumber(dmg, ((DBWeight) o).dmg);
	}

	@Override
	public int hashCode() {
		return numberHash(dmg);
	}
}
