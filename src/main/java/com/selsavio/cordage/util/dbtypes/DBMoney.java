package com.selsavio.cordage.util.dbtypes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Transformer;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An amount of money with its ISO currency code, from the database, that may be unset (NULL).
 * In a table the amount lives in a DECIMAL column and the code in the column of the same name
 * with "_currency" appended, right after it; {@link #fillIn} fills both parameters.
 * As text a set value reads "12.34 USD".
 */
public final class DBMoney extends DBType implements Comparable<DBMoney> {
	private static final long serialVersionUID = 1L;

	/** Currency taken by text that names none. */
	private static final String DEFAULT_CURRENCY = "USD";

	/**
	 * An optional three-letter code, an optional "$", a signed amount and an optional code after
	 * it. "12.34 usd", "USD 12.34", "$12.34" and ".5" match. "12." and "1,234.00" don't.
	 */
	private static final Pattern MONEY_TEXT = Pattern.compile(
			"^\\s*([A-Za-z]{3})?\\s*\\$?\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*([A-Za-z]{3})?\\s*$");

	@NotNull
	public static final DBMoney UNSET = new DBMoney(null, null);

	/** Reads editor text ("12.34 USD", or a plain amount taken as dollars); blank text is unset. */
	@NotNull
	public static final Transformer fromString = new Transformer() {
		@Override
		public Object transform(Object o) {
			if (o == null || o.toString().trim().length() == 0) {
				return UNSET;
			}
			return fromStringWithCompatibility(o.toString(), DEFAULT_CURRENCY);
		}
	};

	/** Shows a DBMoney as editor text; unset is the empty string. */
	@NotNull
	public static final Transformer toString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// An unset DBMoney becomes "" through its toString.
			return o == null ? "" : o.toString();
		}
	};

	@Nullable
	private final BigDecimal amount;
	@Nullable
	private final String currency;

	private DBMoney(@Nullable BigDecimal amount, @Nullable String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	@NotNull
	public static DBMoney of() {
		return UNSET;
	}

	@NotNull
	public static DBMoney of(@Nullable BigDecimal amount, @NotNull String currency) {
		// The code is upper-cased, so "usd" and "USD" give equal values. Nothing checks that it is
		// a real ISO code.
		return amount == null ? UNSET : new DBMoney(amount, currency.toUpperCase());
	}

	@NotNull
	public static DBMoney of(double amount, @NotNull String currency) {
		// valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its binary expansion.
		return of(BigDecimal.valueOf(amount), currency);
	}

	/** An unset decimal gives unset money. */
	@NotNull
	public static DBMoney of(@NotNull DBDecimal amount, @NotNull String currency) {
		return amount.isSet() ? of(amount.getValue(), currency) : UNSET;
	}

	/** Parses an amount; null or blank text gives unset, other text that is not a number throws NumberFormatException. */
	@NotNull
	public static DBMoney of(@Nullable String amount, @NotNull String currency) {
		return of(DBDecimal.of(amount, true), currency);
	}

	/**
	 * Reads money text as {@link #fromStringWithCompatibility} does, text that names no currency
	 * being in dollars; null or blank text gives unset.
	 */
	@NotNull
	public static DBMoney of(@Nullable String text) {
		if (text == null || text.trim().length() == 0) {
			return UNSET;
		}
		return fromStringWithCompatibility(text, DEFAULT_CURRENCY);
	}

	/** The amount in the text of an XML node; a missing node gives unset. */
	@NotNull
	public static DBMoney of(@Nullable Node node, @NotNull String currency) {
		return of(DBDecimal.of(node), currency);
	}

	/** Reads the amount column and its "_currency" companion; a missing code is taken as dollars. */
	@NotNull
	public static DBMoney of(@NotNull ResultSet rs, @NotNull String column) throws SQLException {
		BigDecimal a = rs.getBigDecimal(column);
		if (a == null) {
			return UNSET;
		}
		// The currency column is read only when the amount is set. A blank or NULL code becomes
		// USD.
		String c = rs.getString(column + "_currency");
		return of(a, c == null || c.trim().length() == 0 ? DEFAULT_CURRENCY : c.trim());
	}

	/**
	 * Reads "12.34 USD", "USD 12.34", "$12.34" or a plain amount; text that names no currency
	 * takes defaultCurrency. Text that is no amount throws NumberFormatException.
	 */
	@NotNull
	public static DBMoney fromStringWithCompatibility(@NotNull String text, @NotNull String defaultCurrency) {
		Matcher m = MONEY_TEXT.matcher(text);
		if (!m.matches()) {
			throw new NumberFormatException("Not an amount of money: '" + text + "'.");
		}
		// When the text has a code on both sides, the one before the amount wins: "EUR 5 USD" is
		// in EUR.
		String c = m.group(1) != null ? m.group(1) : m.group(3);
		return of(new BigDecimal(m.group(2)), c != null ? c : defaultCurrency);
	}

	/**
	 * Like {@link #fromStringWithCompatibility}, but never fails: when the text is not in a
	 * known form, its digits, sign and decimal point are read as the amount in defaultCurrency,
	 * and text with no digits gives unset.
	 */
	@NotNull
	public static DBMoney fromStringWithCompatibilityForce(@NotNull String text, @NotNull String defaultCurrency) {
		try {
			return fromStringWithCompatibility(text, defaultCurrency);
		} catch (NumberFormatException e) {
			// Everything but digits, '.' and '-' is dropped, so "EUR 1,234.50" gives 1234.50 in
			// defaultCurrency and its own code is lost. Several points or a '-' inside the text
			// leave no number and give unset.
			String digits = text.replaceAll("[^0-9.\\-]", "");
			try {
				return of(new BigDecimal(digits), defaultCurrency);
			} catch (NumberFormatException e2) {
				return UNSET;
			}
		}
	}

	@Override
	public boolean isSet() {
		return amount != null;
	}

	/** The amount; throws DBUnsetException when unset. */
	@NotNull
	public DBDecimal getAmount() {
		if (amount == null) {
			throw new DBUnsetException();
		}
		return DBDecimal.of(amount);
	}

	@NotNull
	private BigDecimal amount() {
		if (amount == null) {
			throw new DBUnsetException();
		}
		return amount;
	}

	/** The ISO currency code; throws DBUnsetException when unset. */
	@NotNull
	public String getCurrencyCode() {
		if (currency == null) {
			throw new DBUnsetException();
		}
		return currency;
	}

	/** The amount times factor, in the same currency; unset stays unset. */
	@NotNull
	public DBMoney multiply(@NotNull DBDecimal factor) {
		if (amount == null || !factor.isSet()) {
			return UNSET;
		}
		// Nothing is rounded, so scales add up: 1.25 × 1.5 gives 1.875.
		return new DBMoney(amount.multiply(factor.getValue()), currency);
	}

	/**
	 * The sum, in the common currency; throws DBUnsetException when either is unset and
	 * IllegalArgumentException when the currencies differ.
	 */
	@NotNull
	public DBMoney add(@NotNull DBMoney other) {
		// Only two set values with different codes fail here. An unset side then fails in amount()
		// with DBUnsetException.
		checkSameCurrency(other);
		return new DBMoney(amount().add(other.amount()), currency);
	}

	/**
	 * The difference, in the common currency; throws DBUnsetException when either is unset and
	 * IllegalArgumentException when the currencies differ.
	 */
	@NotNull
	public DBMoney substract(@NotNull DBMoney other) {
		checkSameCurrency(other);
		return new DBMoney(amount().subtract(other.amount()), currency);
	}

	/**
	 * The sum when both are set, otherwise whichever is set (unset when neither is). Throws
	 * IllegalArgumentException when the currencies differ.
	 */
	@NotNull
	public DBMoney sumOrNonEmpty(@Nullable DBMoney other) {
		if (other == null || !other.isSet()) {
			return this;
		}
		if (!isSet()) {
			return other;
		}
		return add(other);
	}

	private void checkSameCurrency(@NotNull DBMoney other) {
		// Whenever the amount is set, so is the currency, so the calls on currency here cannot
		// meet null.
		if (isSet() && other.isSet() && !currency.equals(other.currency)) {
			throw new IllegalArgumentException("Amounts in different currencies: " + currency + " and " + other.currency + ".");
		}
	}

	/**
	 * The amount in the given currency. No exchange rates are kept, so only an amount already in
	 * that currency (or an unset one) can be given; any other throws IllegalArgumentException.
	 */
	@NotNull
	public DBMoney convertedTo(@NotNull String currencyCode) {
		// Codes are compared ignoring case.
		if (!isSet() || currency.equalsIgnoreCase(currencyCode)) {
			return this;
		}
		throw new IllegalArgumentException("No exchange rate from " + currency + " to " + currencyCode + ".");
	}

	/** The amount alone with at least two decimals, e.g. "12.30"; unset is the empty string. */
	@NotNull
	public String getAmountString() {
		return amount == null ? "" : amountText(amount);
	}

	/** The amount rounded to whole units, e.g. "25"; throws DBUnsetException when unset. */
	@NotNull
	public String toIntString() {
		return amount().setScale(0, RoundingMode.HALF_UP).toPlainString();
	}

	/** The amount rounded to decimals places, without the currency; unset is the empty string. */
	@NotNull
	public String toStringWithDecimals(int decimals) {
		return amount == null ? "" : amount.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	/** The amount with the currency's symbol and two decimals, e.g. "$12.30"; throws DBUnsetException when unset. */
	@NotNull
	public String toMonetaryString() {
		String symbol;
		try {
			// With Locale.US, USD gives "$", and another currency may give its code as its symbol.
			// A code that Currency doesn't know falls back to the code and a space.
			symbol = Currency.getInstance(getCurrencyCode()).getSymbol(Locale.US);
		} catch (IllegalArgumentException e) {
			symbol = currency + " ";
		}
		return symbol + amount().setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** The amount with at least two decimals, e.g. "12.30". */
	@NotNull
	private static String amountText(@NotNull BigDecimal a) {
		// setScale(2) needs no rounding because it only ever widens the scale: 12.3 gives "12.30",
		// while 12.345 is kept as is.
		return a.scale() < 2 ? a.setScale(2).toPlainString() : a.toPlainString();
	}

	/** "12.34 USD", or unsetValue when unset. */
	@Nullable
	public String toString(@Nullable String unsetValue) {
		return amount == null ? unsetValue : amountText(amount) + " " + currency;
	}

	/** "12.34 USD", or the empty string when unset. */
	@Override
	@NotNull
	public String toString() {
		return amount == null ? "" : amountText(amount) + " " + currency;
	}

	/** Fills the amount at index and the currency code at index + 1. */
	@Override
	public void fillIn(@NotNull PreparedStatement statement, int index) throws SQLException {
		if (amount == null) {
			statement.setNull(index, Types.DECIMAL);
			// Both parameters are set even when unset, so the statement's placeholders always line
			// up with the two columns.
			statement.setNull(index + 1, Types.VARCHAR);
		} else {
			setDecimal(statement, index, amount);
			statement.setString(index + 1, currency);
		}
	}

	@Override
	@NotNull
	public String toCsvString() {
		// The CSV text holds the amount only, without the currency.
		return amount == null ? "" : amountText(amount);
	}

	/** Orders by amount (unset first), then by currency code. */
	@Override
	public int compareTo(@NotNull DBMoney o) {
		int c = compareUnsetFirst(amount, o.amount);
		// The currency decides only between equal set amounts.
		return c != 0 || amount == null ? c : currency.compareTo(o.currency);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DBMoney)) {
			return false;
		}
		DBMoney m = (DBMoney) o;
		if (amount == null) {
			return m.amount == null;
		}
		// compareTo makes 12.3 and 12.30 equal, which is why hashCode strips trailing zeros.
		return m.amount != null && amount.compareTo(m.amount) == 0 && currency.equals(m.currency);
	}

	@Override
	public int hashCode() {
		// 12.3 and 12.30 hash alike, matching equals.
		return amount == null ? 0 : amount.stripTrailingZeros().hashCode() * 31 + currency.hashCode();
	}
}
