/*
 * Wraps one predicate, which must not be null, and passes criterion changes on to it.
 */
package org.eclipse.swt.predicateeditor;

import org.eclipse.swt.predicate.Predicate;
import org.jetbrains.annotations.NotNull;

public class DynamicRightValuesRowTemplate {
    private Predicate predicate;

    public DynamicRightValuesRowTemplate(@NotNull Predicate predicate) {
        this.predicate = predicate;
    }
    
    public void setCriterion(String criterion) {
        predicate.setCriterion(criterion);
    }

    public Predicate getPredicate() {
        return predicate;
    }
}
