package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.scripting.box.DynamicBoxProperty;
import com.selsavio.orders.scripting.box.ReadOnlyBoxProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * A property of an order that automation rules and saved searches filter on and change: its name
 * in predicates (e.g. SHIP_VIA), the title shown to the user, the class of its values and the SQL
 * expression it is searched by (with the table aliases of OrderSearchSet).
 */
public class ScriptingProperty {

	/**
	 * Captures the text inside DATE('...').
	 */
	private static final Pattern DATE_VALUE = Pattern.compile("DATE\\('([^']*)'\\)");
	/**
	 * An upper-case name wrapping an amount and a unit. WEIGHT('2.5 lbs') gives 2.5 and lbs, and
	 * the whole text must match.
	 */
	private static final Pattern AMOUNT_VALUE = Pattern.compile("[A-Z]+\\('([0-9.,]+) ([a-zA-Z]+)'\\)");

	/**
	 * The whole order, searched as text in its main fields with MATCHES.
	 */
	@NotNull
	public static final ScriptingProperty ORDER = new ScriptingProperty("ORDER", "Order", String.class, null);

	@NotNull public final String name;
	@NotNull public final String description;
	@NotNull private final Class<?> propertyClass;
	/**
	 * SQL expression of the value, or null for a property that is not searched by a column.
	 */
	@Nullable private final String column;

	/**
	 * name is what findByName matches, ignoring case.
	 */
	protected ScriptingProperty(@NotNull String name, @NotNull String description, @NotNull Class<?> propertyClass, @Nullable String column) {
		this.name = name;
		this.description = description;
		this.propertyClass = propertyClass;
		this.column = column;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public String description() {
		return description;
	}

	/**
	 * The class of the property's values; List for a value picked from a fixed list of texts.
	 */
	@NotNull
	public Class<?> getPropertyClass() {
		return propertyClass;
	}

	@Nullable
	protected String getColumn() {
		return column;
	}

	/**
	 * Adds the predicate editor row of the property; each kind of property asks for its own row.
	 */
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		// ORDER is checked first; its String.class would otherwise fall through to the editable
		// row.
		if (this == ORDER) {
			builder.addRowTemplate(this);
		} else if (propertyClass == List.class) {
			// List values are only picked from given texts, so the row is read-only.
			builder.addReadOnlyRowTemplate(this);
		} else if (propertyClass == DBBoolean.class || propertyClass == Boolean.class) {
			builder.addBooleanRowTemplate(this);
		} else if (isNumberClass(propertyClass) || propertyClass == DBMoney.class || propertyClass == DBWeight.class
				|| propertyClass == DBLength.class) {
			// Money, weight and length share the numeric row, since getQuery compares them as
			// plain numbers.
			builder.addNumericRowTemplate(this);
		} else {
			builder.addEditableRowTemplate(this);
		}
	}

	// ---- the properties ----

	/**
	 * The order properties, in the order they are offered.
	 */
	@NotNull
	public static List<ScriptingProperty> allProperties() {
		// Builds a new unmodifiable list on each call. Its order is the offering order and decides
		// which entry findByName returns first. ORDER is not in it.
		return Collections.unmodifiableList(Arrays.asList(
				PredicateEditorEditableProperty.PRIMARY_ID,
				PredicateEditorIntegerProperty.ORDER_NUMBER,
				ORDER_DATE.instance(),
				IMPORT_TIME.instance(),
				SHIP_TIME.instance(),
				PredicateEditorDateProperty.FUTURE_SHIP_DATE,
				SHIP_VIA.instance(),
				SHIP_TYPE.instance(),
				TRACKING_NUMBERS.instance(),
				PredicateEditorEditableProperty.SOURCE,
				PredicateEditorEditableProperty.MESSAGE,
				PredicateEditorEditableProperty.SHIP_TO_COMPANY,
				PredicateEditorEditableProperty.SHIP_TO_FIRST_NAME,
				PredicateEditorEditableProperty.SHIP_TO_LAST_NAME,
				PredicateEditorEditableProperty.SHIP_TO_ADDRESS,
				PredicateEditorEditableProperty.SHIP_TO_CITY,
				PredicateEditorEditableProperty.SHIP_TO_STATE,
				PredicateEditorEditableProperty.SHIP_TO_ZIP,
				PredicateEditorDynamicProperty.SHIP_TO_COUNTRY,
				PredicateEditorEditableProperty.SHIP_TO_EMAIL,
				PredicateEditorEditableProperty.SHIP_TO_PHONE,
				PredicateEditorBooleanProperty.SHIP_TO_RESIDENTIAL,
				PredicateEditorMoneyProperty.SUBTOTAL,
				PredicateEditorMoneyProperty.TAX,
				PredicateEditorMoneyProperty.SHIPPING,
				PredicateEditorMoneyProperty.TOTAL,
				PredicateEditorWeightProperty.BOX_WEIGHT,
				PredicateEditorLengthProperty.BOX_LENGTH,
				PredicateEditorLengthProperty.BOX_WIDTH,
				PredicateEditorLengthProperty.BOX_HEIGHT,
				DynamicBoxProperty.PACKAGE_TYPE,
				ReadOnlyBoxProperty.DELIVERY_CONFIRMATION,
				PredicateEditorBooleanProperty.ON_HOLD,
				PredicateEditorBooleanProperty.SHIPPED,
				PredicateEditorBooleanProperty.ARCHIVED));
	}

	/**
	 * The property with the given name among the order properties and ORDER, or null.
	 */
	@Nullable
	public static ScriptingProperty findByName(@Nullable String name) {
		if (name == null) {
			return null;
		}
		// ORDER is looked up separately because allProperties leaves it out.
		if (ORDER.name.equalsIgnoreCase(name)) {
			return ORDER;
		}
		// Case is ignored, so SHIPPED finds the property named shipped.
		for (ScriptingProperty p : allProperties()) {
			if (p.name.equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * A property searched by the column of the field description, named after its title (e.g.
	 * "Ship To City" becomes SHIP_TO_CITY).
	 */
	@NotNull
	public static ScriptingProperty fromFieldDescription(@NotNull FieldDescription field) {
		// Falls back to the property when there is no display name. If the property is null too,
		// the title is the text "null".
		String title = field.getDisplayName() != null ? field.getDisplayName() : String.valueOf(field.getProperty());
		// Each run of other characters becomes one underscore: "Item ID" gives ITEM_ID and
		// "Country of Origin" gives COUNTRY_OF_ORIGIN.
		String name = title.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
		// Without a property class, the value is compared as text.
		Class<?> c = field.getPropertyClass() != null ? field.getPropertyClass() : DBString.class;
		return new ScriptingProperty(name, title, c, field.getDbColumn());
	}

	// ---- SQL ----

	/**
	 * The SQL condition that the property compares to the value with the operation; the
	 * operation is a predicate operator such as ==, !=, &lt;, CONTAINS, BEGINSWITH, ENDSWITH,
	 * LIKE or IN, options like [cd] are ignored. Empty when the property has no column or the
	 * value cannot be compared.
	 */
	@NotNull
	public String getQuery(@NotNull String operation, @Nullable Object value) {
		// No column or a null value gives an empty condition rather than an error.
		if (column == null || value == null) {
			return "";
		}
		// Options and case are dropped: "contains[cd]" becomes CONTAINS.
		String op = operation.replaceAll("\\[[^\\]]*\\]", "").trim().toUpperCase(Locale.US);
		if (propertyClass == Date.class) {
			Long seconds = toEpochSeconds(value);
			String sqlOp = toSqlComparison(op);
			// Only comparison operators apply; CONTAINS or IN on a date gives no condition.
			return seconds == null || sqlOp == null ? "" : column + " " + sqlOp + " " + seconds;
		}
		if (propertyClass == DBBoolean.class || propertyClass == Boolean.class) {
			return booleanQuery(op, value);
		}
		if (propertyClass == DBMoney.class || propertyClass == DBWeight.class || propertyClass == DBLength.class || isNumberClass(propertyClass)) {
			BigDecimal number = toNumber(value);
			String sqlOp = toSqlComparison(op);
			// toPlainString writes 1E+3 as 1000 rather than in exponent form.
			return number == null || sqlOp == null ? "" : column + " " + sqlOp + " " + number.toPlainString();
		}
		// Any other class, including List and String, compares as text.
		return textQuery(op, value.toString());
	}

	private static boolean isNumberClass(@NotNull Class<?> c) {
		// Only classes listed here get numeric comparison and numeric rows.
		return c == Long.class || c == Integer.class || c == DBInt.class || c == DBLong.class || c == BigDecimal.class;
	}

	@Nullable
	private static String toSqlComparison(@NotNull String op) {
		// Anything else, text operators included, returns null and so gives no condition.
		switch (op) {
		case "==":
		case "=":
			return "=";
		case "!=":
		case "<>":
			return "<>";
		case "<":
		case "<=":
		case ">":
		case ">=":
			return op;
		case "=<":
			return "<=";
		case "=>":
			return ">=";
		default:
			return null;
		}
	}

	@NotNull
	private String booleanQuery(@NotNull String op, @NotNull Object value) {
		// Quotes are dropped, so "yes" and 'true' count as true; any other text, such as 0 or
		// false, counts as false.
		String v = value.toString().replace("\"", "").replace("'", "").trim();
		boolean truth = v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
		// != flips the test. Operators other than equality and inequality give no condition.
		if (op.equals("!=") || op.equals("<>")) {
			truth = !truth;
		} else if (!op.equals("==") && !op.equals("=")) {
			return "";
		}
		// False also matches NULL, so rows without a value count as false. True is any value other
		// than 0.
		return truth ? column + " <> 0" : "(" + column + " = 0 OR " + column + " IS NULL)";
	}

	@NotNull
	private String textQuery(@NotNull String op, @NotNull String value) {
		switch (op) {
		case "==":
		case "=":
			return column + " = '" + value + "'";
		case "!=":
		case "<>":
			// A NULL column counts as different here, which a plain <> would not match.
			return "(" + column + " IS NULL OR " + column + " <> '" + value + "')";
		case "CONTAINS":
			return column + " LIKE '%" + value + "%'";
		case "BEGINSWITH":
			return column + " LIKE '" + value + "%'";
		case "ENDSWITH":
			return column + " LIKE '%" + value + "'";
		case "LIKE":
			// A*1? becomes A%1_ and matches AB12.
			return column + " LIKE '" + value.replace('*', '%').replace('?', '_') + "'";
		case "IN":
		case "NOT IN":
			List<String> items = new ArrayList<>();
			// The outer parentheses are optional: (A,B) and A,B both give ('A','B'). Items are not
			// trimmed.
			for (String item : value.replaceAll("^\\(|\\)$", "").split(",")) {
				if (!item.isEmpty()) {
					items.add("'" + item + "'");
				}
			}
			// Input of only empty items, such as "()" or ",,", leaves nothing to compare and gives
			// no condition.
			if (items.isEmpty()) {
				return "";
			}
			String list = "(" + String.join(",", items) + ")";
			// NOT IN also keeps NULL rows, which NOT IN alone would leave out.
			return op.equals("IN") ? column + " IN " + list : "(" + column + " IS NULL OR " + column + " NOT IN " + list + ")";
		default:
			return "";
		}
	}

	/**
	 * Seconds since 1970 of a Date, of a number (taken as seconds already) or of a text holding
	 * DATE('ISO 8601 date').
	 */
	@Nullable
	private static Long toEpochSeconds(@NotNull Object value) {
		if (value instanceof Date) {
			// Milliseconds are cut to whole seconds, so 1,999 ms gives 1.
			return ((Date) value).getTime() / 1000L;
		}
		if (value instanceof Number) {
			// Fractions are dropped: 12.9 gives 12.
			return ((Number) value).longValue();
		}
		Matcher m = DATE_VALUE.matcher(value.toString());
		// find rather than matches, so text around DATE(...) is allowed.
		if (!m.find()) {
			return null;
		}
		try {
			// Without an offset, the text is read in the default time zone.
			// DATE('1970-01-02T00:00:00Z') gives 86400.
			return new DateTime(m.group(1).trim()).getMillis() / 1000L;
		} catch (IllegalArgumentException e) {
			// A date that cannot be read gives no condition rather than an error.
			return null;
		}
	}

	/**
	 * The value as a number in the unit the column holds: money as its amount, weights in grams,
	 * lengths in tenths of a millimeter. Texts may be numbers or amounts with a unit such as
	 * WEIGHT('2.5 lbs').
	 */
	@Nullable
	private BigDecimal toNumber(@NotNull Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			// Going through toString keeps the shown digits of a double, so 0.1 stays 0.1.
			return new BigDecimal(value.toString());
		}
		// Double quotes are dropped; single quotes stay for AMOUNT_VALUE to match.
		String text = value.toString().replace("\"", "").trim();
		Matcher m = AMOUNT_VALUE.matcher(text);
		try {
			if (!m.matches()) {
				// Text not in the AMOUNT form must be a plain number, or the catch below returns
				// null.
				return new BigDecimal(text);
			}
			// A comma counts as the decimal point: 2,5 gives 2.5.
			BigDecimal amount = new BigDecimal(m.group(1).replace(',', '.'));
			String unit = m.group(2);
			if (propertyClass == DBWeight.class) {
				DBWeight.Unit u = DBWeight.getUnitConstant(unit);
				// An unknown weight unit gives no condition.
				return u == null ? null : DBWeight.of(amount, u).getValue(DBWeight.Unit.G);
			}
			if (propertyClass == DBLength.class) {
				// Millimeters times ten give the stored tenths: 3 cm is 30 mm, compared as 300.
				return DBLength.of(amount, DBLength.Unit.getByName(unit)).getValue(DBLength.Unit.MM).multiply(BigDecimal.TEN);
			}
			// Money and other classes keep the amount; the unit, such as a currency, is ignored.
			return amount;
		} catch (IllegalArgumentException e) {
			// Also catches the NumberFormatException thrown for text that is not a number.
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
