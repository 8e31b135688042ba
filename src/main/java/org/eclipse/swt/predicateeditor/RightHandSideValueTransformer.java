/*
 * Turns a comparison predicate into a string, and parses a string back into a given predicate.
 */
package org.eclipse.swt.predicateeditor;

import org.eclipse.swt.predicate.ComparisonPredicate;

public interface RightHandSideValueTransformer {

	 String buildFrom(ComparisonPredicate predicate);
	
	 void parseInto(String stringExpression, ComparisonPredicate predicate);

}
