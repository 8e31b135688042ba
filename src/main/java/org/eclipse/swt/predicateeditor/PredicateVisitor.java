/*
 * Single callback that receives a predicate and an untyped context.
 */
package org.eclipse.swt.predicateeditor;

import org.eclipse.swt.predicate.Predicate;

public interface PredicateVisitor {

	void visit(Predicate predicate, Object context);
}
