/*
 * Each test hands FormatStringConverter.parse a search string (with null as its second argument)
 * and checks the CompoundPredicate it returns: the group kind, the number of children, and the
 * operator and right-hand value of chosen comparisons. The child helper reads these comparisons.
 * The values show the typing: plain quoted text loses its quotes, whole numbers become Long and
 * decimals become BigDecimal.
 */
package org.eclipse.swt.predicate;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.eclipse.swt.predicate.CompoundPredicate.CompoundPredicateType;
import org.eclipse.swt.widgets.PredicateEditor.PredicateOperatorType;
import org.junit.Test;

/**
 * Saved search text read into the predicate tree the search editor shows.
 */
public class FormatStringConverterTest {

	/**
	 * Use this helper only at an index the test expects to hold a comparison; a nested group is
	 * read through getCompoundPredicate instead, as the last test does.
	 */
	private static ComparisonPredicate child(CompoundPredicate parent, int index) {
		return parent.getChildren().get(index).getComparisonPredicate();
	}

	@Test
	public void aSavedSearchBecomesOneGroupOfComparisons() {
		// The parenthesised OR with FALSEPREDICATE collapses to its one comparison, so the three
		// ANDed parts give three children, with ORDER_NUMBER > 10 at index 1.
		CompoundPredicate all = FormatStringConverter.parse(
				"SHIP_VIA ==[cd] \"UPS\" AND (ORDER_NUMBER > 10 OR FALSEPREDICATE ) AND TOTAL < 12.5", null);

		assertEquals(CompoundPredicateType.ALL, all.getCompoundPredicateType());
		assertEquals(3, all.getChildren().size());
		assertEquals("SHIP_VIA", child(all, 0).getLhs());
		// The [cd] flags after == still give the plain equal-to operator.
		assertEquals(PredicateOperatorType.NSEqualToPredicateOperatorType, child(all, 0).getOperator());
		assertEquals("UPS", child(all, 0).getRhs());
		assertEquals(PredicateOperatorType.NSGreaterThanPredicateOperatorType, child(all, 1).getOperator());
		// 10 comes back as a Long and 12.5 as a BigDecimal, not as doubles.
		assertEquals(10L, child(all, 1).getRhs());
		assertEquals(new BigDecimal("12.5"), child(all, 2).getRhs());
	}

	@Test
	public void aNegatedGroupKeepsItsComparisonsAndTypedValues() {
		// NOT over a group that is ORed with FALSEPREDICATE becomes a NONE group whose children
		// are the two inner comparisons.
		CompoundPredicate none = FormatStringConverter.parse("NOT ((BOX_WEIGHT < \"WEIGHT('2.5 lb')\""
				+ " OR ORDER_DATE >= \"DATE('2024-01-02T00:00:00+00:00')\") OR FALSEPREDICATE )", null);

		assertEquals(CompoundPredicateType.NONE, none.getCompoundPredicateType());
		assertEquals(2, none.getChildren().size());
		// A WEIGHT(...) or DATE(...) value keeps its surrounding quotes, unlike the plain text
		// UPS.
		assertEquals("\"WEIGHT('2.5 lb')\"", child(none, 0).getRhs());
		assertEquals(PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType, child(none, 1).getOperator());
		assertEquals("\"DATE('2024-01-02T00:00:00+00:00')\"", child(none, 1).getRhs());
	}

	@Test
	public void aNotInListIsSplitIntoItsValues() {
		CompoundPredicate any = FormatStringConverter.parse("(NOT SHIP_TYPE IN \"Priority,Express\")", null);

		ComparisonPredicate notIn = child(any, 0);
		assertEquals(PredicateOperatorType.NSNotInPredicateOperatorType, notIn.getOperator());
		// The single quoted list "Priority,Express" is split at the comma into two strings.
		assertEquals(Arrays.asList("Priority", "Express"), notIn.getRhs());
	}

	@Test
	public void nestedGroupsOfTheSameKindAreMergedInOrder() {
		// NY stays at 0. The inner OR group merges into the outer one as CA and WA at 1 and 2. The
		// AND group, being of another kind, stays nested at 3, which gives 4 children.
		CompoundPredicate any = FormatStringConverter.parse(
				"SHIP_TO_STATE == \"NY\" OR (SHIP_TO_STATE == \"CA\" OR SHIP_TO_STATE == \"WA\")"
						+ " OR (SHIP_TO_CITY == \"Paris\" AND SHIP_TO_ZIP == \"75001\")", null);

		assertEquals(CompoundPredicateType.ANY, any.getCompoundPredicateType());
		assertEquals(4, any.getChildren().size());
		assertEquals("CA", child(any, 1).getRhs());
		assertEquals("WA", child(any, 2).getRhs());
		assertEquals(CompoundPredicateType.ALL, any.getChildren().get(3).getCompoundPredicate().getCompoundPredicateType());
	}
}
