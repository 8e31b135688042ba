package com.selsavio.cordage.plugins.scripting.automation;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.AggregateOperationContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.AndPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ComparisonPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExprIdentifierContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExprListContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExprNegativeNumberContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExprNumberContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExprStringContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ExpressionContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.FalsePredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.NotPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.NumberContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.OrPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.ParaPredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.PredicateContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.StartContext;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser.TruePredicateContext;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.db.Database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Walks a parsed automation predicate bottom up and stores a value for each node in values:
 * for expressions their value (a property name, a String, a Long or BigDecimal, a Date for
 * "DATE('...')" strings, or a List for parenthesized lists), and for predicates the part that
 * must still be checked on each order in memory (none when no value is stored). Each comparison
 * is handed to the callback of its kind of operation; subclasses build their own form of the
 * predicate there (for example SQL). When a callback handles a comparison and
 * shouldReducePredicate is true, the comparison needs no check in memory; a comparison no
 * callback handles can't be checked and matches no order.
 */
public abstract class AutomationPredicateBuilderVisitor extends AutomationPredicateBaseVisitor<Void> {
	private static Logger log = Logger.getLogger(AutomationPredicateBuilderVisitor.class);

	/**
	 * Group 1 is the text between the quotes.
	 */
	private static final Pattern DATE = Pattern.compile("^DATE\\('([^']*)'\\)$");

	/** A typed amount as the predicate editor writes it, for example WEIGHT('2.5 lb'). */
	private static final Pattern AMOUNT = Pattern.compile("^(MONEY|WEIGHT|LENGTH)\\('([0-9.,]+) ([a-zA-Z]+)'\\)$");

	/**
	 * The value built for each node.
	 */
	@NotNull
	protected final ParseTreeProperty<Object> values = new ParseTreeProperty<Object>();

	/* --- callbacks */

	public abstract void visitAndPredicateCallback(AndPredicateContext ctx);

	public abstract void visitOrPredicateCallback(OrPredicateContext ctx);

	public abstract void visitNotPredicateCallback(NotPredicateContext ctx);

	public abstract void visitParaPredicateCallback(ParaPredicateContext ctx);

	/** Equality or order comparison of a property with a number or an amount (money, weight, length). */
	public abstract boolean visitNumberOperationCallback(ComparisonPredicateContext ctx);

	/** Equality or order comparison of a property with a date. */
	public abstract boolean visitDateOperationCallback(ComparisonPredicateContext ctx);

	/** Equality or order comparison of a property with a string. */
	public abstract boolean visitStringOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitContainsOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitBeginsWithOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitEndsWithOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitLikeOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitMatchesOperationCallback(ComparisonPredicateContext ctx);

	public abstract boolean visitInOperationCallback(ComparisonPredicateContext ctx);

	/**
	 * Whether comparisons a callback handled are left out of the predicate checked in memory.
	 */
	public abstract boolean shouldReducePredicate();

	/* --- predicates */

	/**
	 * The in-memory predicate of a node; null when the node needs no check in memory because
	 * the subclass's own form of the predicate covers it.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	private Predicate<Order> predicateOf(@NotNull PredicateContext ctx) {
		// No value means the node is covered by the subclass's own form.
		return (Predicate<Order>) values.get(ctx);
	}

	/**
	 * Stores the in-memory predicate of a node; a null predicate is stored as no value.
	 */
	private void putPredicate(@NotNull PredicateContext ctx, @Nullable Predicate<Order> predicate) {
		if (predicate != null) {
			values.put(ctx, predicate);
		} else {
			// Removed rather than stored as null, because absence is what predicateOf reads back
			// as covered.
			values.removeFrom(ctx);
		}
	}

	@Override
	public Void visitStart(StartContext ctx) {
		// Children first in every visit method: combining reads the values the children stored.
		visitChildren(ctx);
		// Copied up so callers read the whole result from the start node.
		Object predicate = values.get(ctx.predicate());
		if (predicate != null) {
			values.put(ctx, predicate);
		}
		return null;
	}

	/**
	 * Every order matches, so nothing needs checking in memory.
	 */
	@Override
	public Void visitTruePredicate(TruePredicateContext ctx) {
		return null;
	}

	@Override
	public Void visitFalsePredicate(FalsePredicateContext ctx) {
		// A stored predicate, not no value, because no value would mean every order matches.
		values.put(ctx, Predicates.<Order>alwaysFalse());
		return null;
	}

	@Override
	public Void visitParaPredicate(ParaPredicateContext ctx) {
		visitChildren(ctx);
		putPredicate(ctx, predicateOf(ctx.predicate()));
		visitParaPredicateCallback(ctx);
		return null;
	}

	@Override
	public Void visitNotPredicate(NotPredicateContext ctx) {
		visitChildren(ctx);
		Predicate<Order> operand = predicateOf(ctx.predicate());
		putPredicate(ctx, operand != null ? Predicates.not(operand) : null);
		visitNotPredicateCallback(ctx);
		return null;
	}

	/**
	 * All operands that need a check in memory must hold.
	 */
	@Override
	public Void visitAndPredicate(AndPredicateContext ctx) {
		visitChildren(ctx);
		// Covered operands are left out. With none left the node stores no value: it is covered as
		// a whole.
		List<Predicate<Order>> operands = new ArrayList<Predicate<Order>>();
		for (PredicateContext operand : ctx.predicate()) {
			Predicate<Order> predicate = predicateOf(operand);
			if (predicate != null) {
				operands.add(predicate);
			}
		}
		putPredicate(ctx, operands.isEmpty() ? null : Predicates.and(operands));
		visitAndPredicateCallback(ctx);
		return null;
	}

	/**
	 * When an operand is covered by the subclass's form, so is the whole alternative.
	 */
	@Override
	public Void visitOrPredicate(OrPredicateContext ctx) {
		visitChildren(ctx);
		List<Predicate<Order>> operands = new ArrayList<Predicate<Order>>();
		// True operands store no value too, so they also mark the alternative as covered.
		boolean covered = false;
		for (PredicateContext operand : ctx.predicate()) {
			Predicate<Order> predicate = predicateOf(operand);
			if (predicate == null) {
				covered = true;
			} else {
				operands.add(predicate);
			}
		}
		putPredicate(ctx, covered ? null : Predicates.or(operands));
		visitOrPredicateCallback(ctx);
		return null;
	}

	@Override
	public Void visitComparisonPredicate(ComparisonPredicateContext ctx) {
		visitChildren(ctx);
		boolean handled;
		// The kind of the operation picks the callback first; only plain comparisons look at the
		// right-hand value.
		AggregateOperationContext aggregate = ctx.operation().aggregateOperation();
		if (aggregate != null) {
			if (aggregate.inOperation() != null) {
				handled = visitInOperationCallback(ctx);
			} else if (aggregate.likeOperation() != null) {
				handled = visitLikeOperationCallback(ctx);
			} else if (aggregate.containsOperation() != null) {
				handled = visitContainsOperationCallback(ctx);
			} else if (aggregate.beginswithOperation() != null) {
				handled = visitBeginsWithOperationCallback(ctx);
			} else if (aggregate.endswithOperation() != null) {
				handled = visitEndsWithOperationCallback(ctx);
			} else {
				handled = visitMatchesOperationCallback(ctx);
			}
		} else {
			// Only the right-hand expression decides between date, number and string.
			Object rhs = values.get(ctx.expression(1));
			if (rhs instanceof Date) {
				handled = visitDateOperationCallback(ctx);
			} else if (rhs instanceof Number || (rhs instanceof String && AMOUNT.matcher((String) rhs).matches())) {
				handled = visitNumberOperationCallback(ctx);
			} else {
				handled = visitStringOperationCallback(ctx);
			}
		}
		// The comparison then stores no value, so an And drops it and an Or becomes covered.
		if (handled && shouldReducePredicate()) {
			putPredicate(ctx, null);
		} else {
			// A comparison the subclass can't express (an unknown property) matches no order.
			if (!handled) {
				log.warn("Comparison can't be checked: " + ctx.getText());
			}
			values.put(ctx, Predicates.<Order>alwaysFalse());
		}
		return null;
	}

	/* --- expressions */

	@Override
	public Void visitExprString(ExprStringContext ctx) {
		String text = ctx.STRING().getText();
		// Drops the surrounding quotes before unescaping.
		String value = unescape(text.substring(1, text.length() - 1));
		Matcher date = DATE.matcher(value);
		if (date.matches()) {
			try {
				// Dates are stored as java.util.Date, which the date branch of
				// visitComparisonPredicate tests for.
				values.put(ctx, new DateTime(date.group(1)).toDate());
				return null;
			} catch (IllegalArgumentException e) {
				// A DATE(...) string that fails to parse stays a plain string and is compared as
				// one.
				log.warn("Not a date: " + value);
			}
		}
		values.put(ctx, value);
		return null;
	}

	@Override
	public Void visitExprNumber(ExprNumberContext ctx) {
		values.put(ctx, numberOf(ctx.number(), false));
		return null;
	}

	@Override
	public Void visitExprNegativeNumber(ExprNegativeNumberContext ctx) {
		values.put(ctx, numberOf(ctx.number(), true));
		return null;
	}

	@Override
	public Void visitExprIdentifier(ExprIdentifierContext ctx) {
		// The identifier's text is kept as the property name.
		values.put(ctx, ctx.getText());
		return null;
	}

	@Override
	public Void visitExprList(ExprListContext ctx) {
		visitChildren(ctx);
		List<Object> list = new ArrayList<Object>();
		for (ExpressionContext element : ctx.expression()) {
			// Each element keeps the value its own visit stored, so a nested list becomes a List
			// inside the List.
			list.add(values.get(element));
		}
		values.put(ctx, list);
		return null;
	}

	@NotNull
	private static Number numberOf(@NotNull NumberContext number, boolean negative) {
		if (number.INTEGER() != null) {
			long value = Long.parseLong(number.INTEGER().getText());
			// An integer beyond the long range makes parseLong throw NumberFormatException.
			return negative ? -value : value;
		}
		BigDecimal value = new BigDecimal(number.DECIMAL().getText());
		return negative ? value.negate() : value;
	}

	/**
	 * Removes the backslashes that escape quotes and backslashes in predicate strings.
	 */
	@NotNull
	private static String unescape(@NotNull String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				// A backslash always takes the next character as is: \' gives ' and \\ gives \. A
				// single backslash at the end is kept.
				c = text.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/* --- helpers for subclasses */

	/**
	 * Escapes a value for use inside a quoted SQL string: quotes and backslashes (on MySQL).
	 */
	@Nullable
	protected String escapeSQLSpecialChars(@Nullable String value) {
		return escapeSQLSpecialChars(value, false);
	}

	/**
	 * Escapes a value for use inside a quoted SQL string, and for a LIKE pattern (like) also the
	 * wildcards % and _ (on MySQL).
	 */
	@Nullable
	protected String escapeSQLSpecialChars(@Nullable String value, boolean like) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		// MySQL string literals treat the backslash as an escape by default; on other databases
		// only quotes are doubled.
		if (Database.isMysql()) {
			// Backslashes are doubled first; otherwise the ones added before % and _ would be
			// doubled as well.
			escaped = escaped.replace("\\", "\\\\");
			if (like) {
				// On MySQL with like, 50%_a'b becomes 50\%\_a''b.
				escaped = escaped.replace("%", "\\%").replace("_", "\\_");
			}
		}
		return escaped.replace("'", "''");
	}

	/**
	 * The number as a BigDecimal, or null when the value is not a number.
	 */
	@Nullable
	protected BigDecimal convertNumberToBigDecimal(@Nullable Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Long || value instanceof Integer) {
			// valueOf(long) is exact for Long and Integer.
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			// Going through toString keeps a double's short decimal form: 0.1 becomes 0.1 rather
			// than its full binary expansion.
			return new BigDecimal(value.toString());
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			Matcher amount = AMOUNT.matcher(text);
			try {
				if (!amount.matches()) {
					// Plain numeric text; anything else throws NumberFormatException, an
					// IllegalArgumentException, which gives null.
					return new BigDecimal(text);
				}
				// A comma decimal separator is read like a dot, so "2,5" is 2.5.
				BigDecimal number = new BigDecimal(amount.group(2).replace(',', '.'));
				String unit = amount.group(3);
				if ("WEIGHT".equals(amount.group(1))) {
					// Weights are stored in grams.
					DBWeight.Unit weightUnit = DBWeight.getUnitConstant(unit);
					return weightUnit == null ? null : DBWeight.of(number, weightUnit).getValue(DBWeight.Unit.G);
				}
				if ("LENGTH".equals(amount.group(1))) {
					// Lengths are stored in tenths of a millimeter.
					return DBLength.of(number, DBLength.Unit.getByName(unit)).getValue(DBLength.Unit.MM).multiply(BigDecimal.TEN);
				}
				// MONEY amounts are returned as the number, with the unit not checked.
				return number;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
