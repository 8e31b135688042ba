/*
 * Parses automation filter text with the generated ANTLR lexer and parser, walks the tree with
 * AutomationSqlBuilderVisitor and reads the search set for the top predicate. Each case checks the
 * exact WHERE text. Unarchived filters get a fixed prefix, while a filter on ARCHIVED drops the
 * archived condition. Money, weight and date values are turned into plain numbers, quotes in text
 * are doubled, and an unknown property leaves a predicate that rejects every order.
 */
package com.selsavio.plugins.scripting.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.common.base.Predicate;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.orders.OrderSearchSet;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;

/**
 * An automation rule's filter turned into the search set of the orders it selects, the way the
 * rule manager does it.
 */
public class AutomationSqlBuilderVisitorTest {

	/**
	 * Every filter that does not test ARCHIVED gets this prefix, and the filter's own condition
	 * follows it.
	 */
	private static final String UNARCHIVED = "(archived = 0) AND (namespace = '') AND ";

	private static OrderSearchSet searchSetOf(String filter) {
		AutomationPredicateParser parser = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(filter))));
		AutomationPredicateParser.StartContext start = parser.start();
		AutomationSqlBuilderVisitor visitor = new AutomationSqlBuilderVisitor();
		// The tree must be visited before getSearchSet is called, and the visitor is passed the
		// same predicate node it visited.
		visitor.visit(start);
		return visitor.getSearchSet(start.predicate());
	}

	@Test
	public void aFilterBecomesTheWhereClauseOfUnarchivedOrders() {
		OrderSearchSet set = searchSetOf("(SHIP_TO_CITY BEGINSWITH[cd] \"Pa\" AND SHIP_VIA CONTAINS \"Ground\")"
				+ " OR NOT (TOTAL <= \"MONEY('12.50 USD')\")");

		// BEGINSWITH becomes LIKE 'Pa%' and CONTAINS becomes LIKE '%Ground%'. NOT is emitted with
		// a leading space after the OR's own space, which gives the double space. MONEY keeps only
		// the amount 12.50 and drops the currency.
		assertEquals(UNARCHIVED + "((ship_to_address.city LIKE 'Pa%' AND orders.shipvia LIKE '%Ground%')"
				+ " OR  NOT (orders.total <= 12.50))", set.getWhere());
		// A null predicate means the whole filter was turned into SQL and nothing is left to check
		// in memory.
		assertNull(set.getPredicate());
	}

	@Test
	public void weightsAreComparedInGramsAndDatesInSecondsSince1970() {
		// 2 lbs is 2 × 453.59237 = 907.18474 grams.
		assertEquals(UNARCHIVED + "(any_random_box.weight <= 907.18474)",
				searchSetOf("BOX_WEIGHT <= \"WEIGHT('2 lbs')\"").getWhere());
		// 1704153600 seconds is exactly 19724 days of 86400 seconds, so the offset and the
		// midnight time carry over unchanged.
		assertEquals(UNARCHIVED + "(orders.ordertime >= 1704153600)",
				searchSetOf("ORDER_DATE >= \"DATE('2024-01-02T00:00:00+00:00')\"").getWhere());
	}

	@Test
	public void aFilterOnArchivedOrdersAlsoSearchesTheArchive() {
		// A filter on ARCHIVED drops the archived = 0 condition, which would otherwise exclude
		// every row it asks for; namespace comes first here.
		assertEquals("(namespace = '') AND (orders.archived <> 0)", searchSetOf("ARCHIVED == \"true\"").getWhere());
	}

	@Test
	public void quotesInASearchedTextCannotEndTheSqlString() {
		String where = searchSetOf("SHIP_TO_LAST_NAME == \"O'Brien\"").getWhere();

		// The quote in the name is doubled, so the SQL string literal stays closed around the
		// whole name.
		assertEquals(UNARCHIVED + "(ship_to_address.nameLast = 'O''Brien')", where);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aComparisonOfAnUnknownPropertyMatchesNoOrder() {
		OrderSearchSet set = searchSetOf("NO_SUCH_PROPERTY == \"x\"");

		// For an unknown property no SQL condition is added, so the WHERE is the prefix without
		// its trailing AND.
		assertEquals("(archived = 0) AND (namespace = '')", set.getWhere());
		// The leftover predicate rejects even a null order, so no row is selected.
		assertFalse(((Predicate<Order>) set.getPredicate()).apply(null));
	}
}
