/*
 * Lets a visitor start from a root predicate by calling the two-argument visit with null.
 */
package org.eclipse.swt.predicateeditor;

import org.eclipse.swt.predicate.Predicate;

public abstract class AbstractPredicateVisitor implements org.eclipse.swt.predicateeditor.PredicateVisitor {

    public void visit(Predicate predicate) {
        this.visit(predicate, null);
    }
}
