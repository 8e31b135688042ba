/*
 * Prunes comparison predicates whose right-hand value is not among their template's listed values.
 * It first collects matches across the whole tree and only then detaches them, so child lists are
 * not changed while being traversed.
 */
package org.eclipse.swt.widgets;

import java.util.ArrayList;

import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.jetbrains.annotations.NotNull;

public class PredicateUtil {

    public static void removePredicatesWithInvalidRhs(
            CompoundPredicate predicate, PredicateEditor predicateEditor) {
        final ArrayList<ComparisonPredicate> predicatesToRemove = new ArrayList<ComparisonPredicate>();
        findPredicatesWithInvalidRhs(predicate, predicateEditor,
                predicatesToRemove);
        for (final Predicate predicateToRemove : predicatesToRemove) {
            predicateToRemove.removeFromParent();
        }
    }

    /**
     * Recurses into groups; each comparison's template is found by its left-hand key path, which
     * throws if no template matches.
     */
    static void findPredicatesWithInvalidRhs(
            @NotNull Predicate predicate,
            @NotNull PredicateEditor predicateEditor,
            @NotNull ArrayList<ComparisonPredicate> predicatesToRemove) {
        if (predicate.isCompoundPredicate()) {
            for (final Predicate child : predicate.getCompoundPredicate()
                    .getChildren()) {
                findPredicatesWithInvalidRhs(child, predicateEditor,
                        predicatesToRemove);
            }
        } else {
            final ComparisonPredicate comparisonPredicate = (ComparisonPredicate) predicate;
            final PredicateEditorRowTemplate template = predicateEditor
                    .getTemplateByFieldPath(comparisonPredicate.getLhs());
            if (isInvalid(comparisonPredicate, template)) {
                predicatesToRemove.add(comparisonPredicate);
            }
        }
    }

    /**
     * A comparison is invalid only if its template lists values, has no custom alternative, and
     * the value is absent; with ["a","b"] a value "c" is removed.
     */
    private static boolean isInvalid(ComparisonPredicate predicate,
            PredicateEditorRowTemplate template) {
        final java.util.List<String> possibleValues = template.getRightExpressions();
        if (possibleValues == null || possibleValues.isEmpty()) {
            return false;
        }
        if (template.hasCustomAlternative()) {
            return false;
        }
        return !possibleValues.contains(predicate.getRhs());
    }
}
