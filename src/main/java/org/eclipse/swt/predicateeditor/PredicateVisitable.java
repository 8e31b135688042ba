/*
 * Accepts a predicate visitor together with a caller-supplied context object.
 */
package org.eclipse.swt.predicateeditor;

public interface PredicateVisitable {

	void acceptPredicateVisitor(PredicateVisitor visitor, Object context);
}
