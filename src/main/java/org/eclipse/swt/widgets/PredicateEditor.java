/*
 * Holds a tree of predicates and shows one row widget per node, stacked flush in a single-column
 * grid. setPredicateWithFormat parses a format string into a root CompoundPredicate, prunes
 * comparisons whose right-hand value their template does not allow, installs a change listener and
 * builds rows depth-first, so row order follows the tree's preorder. Row templates must be
 * registered with addRowTemplate before a predicate is set, because pruning looks up a template
 * for every comparison's key path and throws if none matches. Rows call back into the add and
 * remove handlers, which change the predicate tree and the rows list together and then refresh
 * remove-button visibility. Selection events fire on predicate changes only while notifications
 * are enabled.
 */
package org.eclipse.swt.widgets;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.FormatStringConverter;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.DynamicRightValuesRowTemplate;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.eclipse.swt.predicateeditor.PredicateVisitable;
import org.eclipse.swt.predicateeditor.PredicateVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PredicateEditor extends Composite implements PredicateVisitable {

    /**
     * Each constant carries a display label, an optional label used for date fields, and the token
     * used in format strings.
     */
    public enum PredicateOperatorType {

        NSLessThanPredicateOperatorType("is less than", "is before", "<"),

        NSLessThanOrEqualToPredicateOperatorType("is less than or equal to",
                "is before or on", "<="),

        NSGreaterThanPredicateOperatorType("is greater than", "is after", ">"),

        NSGreaterThanOrEqualToPredicateOperatorType(
                "is greater than or equal to", "is after or on", ">="),

        NSEqualToPredicateOperatorType("is", null, "=="),

        NSNotEqualToPredicateOperatorType("is not", null, "!="),

        NSMatchesPredicateOperatorType("matches", null, "MATCHES"),

        NSLikePredicateOperatorType("is like", null, "LIKE"),

        NSBeginsWithPredicateOperatorType("begins with", null, "BEGINSWITH"),

        NSEndsWithPredicateOperatorType("ends with", null, "ENDSWITH"),

        NSInPredicateOperatorType("in", null, "IN"),

        NSCustomSelectorPredicateOperatorType("???", null, "???"),

        NSContainsPredicateOperatorType("contains", null, "CONTAINS"),

        NSBetweenPredicateOperatorType("is between", null, "???"),
        NSNotInPredicateOperatorType("not in", null, "IN");

        final String label;

        private final String labelForDateType;

        public final String formatStringLabel;

        /**
         * Returns the declaration position, so reordering constants changes the numbers;
         * NSEqualToPredicateOperatorType gives 4.
         */
        public int value() {
            return this.ordinal();
        }

        private PredicateOperatorType(String label, String labelForDateType,
                String formatStringLabel) {
            this.label = label;
            this.labelForDateType = labelForDateType;
            this.formatStringLabel = formatStringLabel;
        }

        /**
         * Falls back to the general label when no date label was given, so
         * NSEqualToPredicateOperatorType yields "is".
         */
        public String getLabelForDateType() {
            if (labelForDateType != null) {
                return labelForDateType;
            }
            return label;
        }

        /**
         * Scans constants in declaration order, trying the date label before the general label,
         * and returns the first match; an unmatched label raises IllegalStateException.
         */
        static PredicateOperatorType getByLabel(String label) {
            for (final PredicateOperatorType operatorType : PredicateOperatorType.values()) {
                if (StringUtils.equals(operatorType.labelForDateType, label)
                        || StringUtils.equals(operatorType.label, label)) {
                    return operatorType;
                }
            }
            throw new IllegalStateException(String.format(
                    "No operator found with label '%s'", label));
        }
    }

    public enum CompoundPredicateType {

        NSNotPredicateType, NSAndPredicateType, NSOrPredicateType;

        public int value() {
            return this.ordinal();
        }

    }

    /**
     * Unlike the other enums, value() returns an explicit code rather than the ordinal, e.g. 700
     * for NSStringAttributeType.
     */
    public enum AttributeType {

        NSUndefinedAttributeType(0), NSInteger16AttributeType(100), NSInteger32AttributeType(
                200), NSInteger64AttributeType(300), NSDecimalAttributeType(
                400), NSDoubleAttributeType(500), NSFloatAttributeType(600), NSStringAttributeType(
                700), NSBooleanAttributeType(800), NSDateAttributeType(900), NSBinaryDataAttributeType(
                1000), NSTransformableAttributeType(1800), NSObjectIDAttributeType(
                2000);

        private int value;

        /**
         * Every member of INTEGER_TYPES is also here, so isInteger() true implies isNumeric()
         * true.
         */
        static final EnumSet<AttributeType> NUMERIC_TYPES = EnumSet.of(
                NSInteger16AttributeType, NSInteger32AttributeType,
                NSInteger64AttributeType, NSDecimalAttributeType,
                NSDoubleAttributeType, NSFloatAttributeType);

        static final EnumSet<AttributeType> INTEGER_TYPES = EnumSet.of(
                NSInteger16AttributeType, NSInteger32AttributeType,
                NSInteger64AttributeType);

        private AttributeType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        public boolean isNumeric() {
            return NUMERIC_TYPES.contains(this);
        }

        public boolean isInteger() {
            return INTEGER_TYPES.contains(this);
        }

    }

    public enum ComparisonPredicateModifier {

        NSDirectPredicateModifier, NSAllPredicateModifier, NSAnyPredicateModifier;

        public int value() {
            return this.ordinal();
        }

    }

    /**
     * Each option maps to a single flag character returned by value().
     */
    public enum ComparisonPredicateOption {

        NSCaseInsensitivePredicateOption('c'), NSDiacriticInsensitivePredicateOption(
                'd'), NSNormalizedPredicateOption('n'), NSLocaleSensitivePredicateOption(
                'l');

        private char value;

        private ComparisonPredicateOption(char value) {
            this.value = value;
        }

        public char value() {
            return this.value;
        }
    }

    /**
     * Kept in registration order; the first non-compound entry seeds new empty rows, and lookups
     * return the first template that matches.
     */
    protected ArrayList<PredicateEditorRowTemplate> rowTemplates = new ArrayList<PredicateEditorRowTemplate>();

    /**
     * Merged from every regular template; insertion order is kept, and a later template with the
     * same key path overwrites the earlier title.
     */
    Map<String, String> keyPathsToTitle = new LinkedHashMap<String, String>();

    /**
     * Gates the predicate change listener; stays false until a selection listener is added or
     * enableNotifications is called.
     */
    private boolean enabledNotifications = false;

    /**
     * Root of the edited tree; null until setPredicateWithFormat has run.
     */
    @Nullable
    private CompoundPredicate predicate;

    /**
     * Mirrors the editor's child widgets in the same top-to-bottom order; the add and remove
     * handlers update both together.
     */
    @NotNull
    private java.util.List<PredicateEditorRow> rows = new ArrayList<PredicateEditorRow>();

    /**
     * Zero margins and spacing let nested rows sit flush, with indentation coming only from each
     * row's own margin.
     */
    public PredicateEditor(Composite parent, int style) {
        super(parent, style);
        final GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        this.setLayout(layout);
    }

    /**
     * One TypedListener serves both event types, and adding a listener also turns notifications
     * on, so predicate changes begin firing events immediately.
     */
    public void addSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            error(SWT.ERROR_NULL_ARGUMENT);
        }
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
        enableNotifications();
    }

    public void enableNotifications() {
        enabledNotifications = true;
    }

    public void disableNotifications() {
        enabledNotifications = false;
    }

    /**
     * Notifications stay enabled after the listener is removed.
     */
    public void removeSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            error(SWT.ERROR_NULL_ARGUMENT);
        }
        if (eventTable == null) {
            return;
        }
        eventTable.unhook(SWT.Selection, listener);
        eventTable.unhook(SWT.DefaultSelection, listener);
    }

    public void enableDragAndDrop() {
    }

    public void disableDragAndDrop() {
    }

    public void enableDragAndDrop(boolean enable) {
    }

    public boolean isDragAndDropEnabled() {
        return false;
    }

    public void setRowTemplates() {
    }

    /**
     * A template with alternative right expressions is not stored; it only flags the most recently
     * registered template, so it must follow the template it modifies, and registering it first
     * fails on index -1.
     */
    public void addRowTemplate(@NotNull PredicateEditorRowTemplate template) {
        if (CollectionUtils.isNotEmpty(template
                .getAlternativeToRightExpressions())) {
            addAlternativeTemplate();
        } else {
            addRegularTemplate(template);
        }
    }

    private void addAlternativeTemplate() {
        final PredicateEditorRowTemplate templateWithAlternative = rowTemplates
                .get(rowTemplates.size() - 1);
        templateWithAlternative.setHasCustomAlternative(true);
    }

    /**
     * Titles are merged only when the template supplies a key-path map.
     */
    private void addRegularTemplate(PredicateEditorRowTemplate template) {
        rowTemplates.add(template);
        Map<String, String> keyPathToTitleMap = template.getKeyPathToTitleMap();
        if (keyPathToTitleMap == null) {
            return;
        }
        keyPathsToTitle.putAll(keyPathToTitleMap);
    }

    /**
     * Every comparison's left-hand key path must match a registered template, or the pruning step
     * throws IllegalStateException.
     */
    public void setPredicateWithFormat(@NotNull String format) {
        setPredicate(FormatStringConverter.parse(format, this));
    }

    public void setPredicateWithFormat(String format, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    /**
     * Old rows are disposed before the new root is stored, and invalid comparisons are pruned
     * before rows are built so they never get a row. Remove buttons are refreshed last because
     * their visibility depends on the total comparison count.
     */
    private void setPredicate(@NotNull CompoundPredicate predicate) {
        removeAllPredicateRows();
        this.predicate = predicate;
        PredicateUtil.removePredicatesWithInvalidRhs(predicate, this);
        predicate.setChangeListener(new Predicate.ChangeListener() {

            @Override
            public void changed() {
                if (enabledNotifications) {
                    // Relays out all descendants before listeners hear of the change.
                    layout(true, true);
                    sendSelectionEvent(SWT.Selection);
                }
            }
        });
        createComponents(predicate);
        updateRemoveButtons();
    }

    private void removeAllPredicateRows() {
        for (final PredicateEditorRow row : rows) {
            row.dispose();
        }
        rows.clear();
    }

    @Override
    public void acceptPredicateVisitor(@NotNull PredicateVisitor visitor,
            @Nullable Object context) {
        // Passes the root, which is null before any predicate has been set.
        visitor.visit(getPredicate(), context);
    }

    public void acceptPredicateVisitor(@NotNull PredicateVisitor visitor) {
        acceptPredicateVisitor(visitor, null);
    }

    /**
     * Preorder recursion: a compound row is added before its children's rows, matching the nesting
     * order shown on screen.
     */
    private void createComponents(@NotNull final Predicate predicate) {
        if (predicate.isComparisonPredicate()) {
            rows.add(new ComparisonPredicateRow(this, predicate
                    .getComparisonPredicate()));
        } else {
            final CompoundPredicate compoundPredicate = (CompoundPredicate) predicate;
            rows.add(new CompoundPredicateRow(this, compoundPredicate));
            for (final Predicate child : compoundPredicate.getChildren()) {
                createComponents(child);
            }
        }
    }

    @Nullable
    public Predicate getPredicate() {
        return predicate;
    }

    public void reloadPredicate() {
    }

    public void refreshLayout() {
    }

    /**
     * Returns the first template whose key-path map contains the path; throws
     * IllegalStateException when none does.
     */
    public PredicateEditorRowTemplate getTemplateByFieldPath(Object fieldPath) {
        return getTemplateByFieldPathOrTitle(fieldPath, null);
    }

    /**
     * Templates without a map are skipped; template order decides which match wins, with the path
     * checked before the title within each template.
     */
    private PredicateEditorRowTemplate getTemplateByFieldPathOrTitle(
            Object fieldPath, String title) {
        for (final PredicateEditorRowTemplate template : rowTemplates) {
            if (template.getKeyPathToTitleMap() == null) {
                continue;
            }
            if (fieldPath != null
                    && template.getKeyPathToTitleMap().containsKey(fieldPath)) {
                return template;
            } else if (title != null
                    && template.getKeyPathToTitleMap().containsValue(title)) {
                return template;
            }
        }
        throw new IllegalStateException(String.format(
                "No row template found for field path '%s' or title '%s'!",
                fieldPath, title));
    }

    PredicateEditorRowTemplate getTemplateByFieldTitle(String fieldTitle) {
        return getTemplateByFieldPathOrTitle(null, fieldTitle);
    }

    /**
     * Wraps each dynamic comparison found among the current rows; compound rows are skipped.
     */
    @NotNull
    public HashSet<DynamicRightValuesRowTemplate> allDynamicRowTemplateInstances() {
        final HashSet<DynamicRightValuesRowTemplate> result = new HashSet<DynamicRightValuesRowTemplate>();
        for (final PredicateEditorRow row : rows) {
            final Predicate predicate = row.getPredicate();
            if (predicate.isCompoundPredicate()) {
                continue;
            }
            if (predicate.isDynamic()) {
                result.add(new DynamicRightValuesRowTemplate(predicate));
            }
        }
        return result;
    }

    /**
     * Rows use this count to hide the remove button when only one comparison is left.
     */
    public int getComparisonPredicatesCount() {
        return Iterables.size(Iterables.filter(rows,
                new com.google.common.base.Predicate<PredicateEditorRow>() {
                    @Override
                    public boolean apply(
                            @NotNull PredicateEditorRow predicateEditorRow) {
                        return predicateEditorRow.getPredicate()
                                .isComparisonPredicate();
                    }
                }));
    }

    /**
     * A compound row is dissolved: its children move into its parent and are re-indented. A
     * comparison first removes its parent group if it is that group's only child, so no empty
     * group remains. Example: root holding group G, which holds only C; removing C first dissolves
     * G, moving C into the root, and then C is removed from the root.
     */
    protected void handleRemovePredicateRow(@NotNull PredicateEditorRow rowToRemove) {
        final Predicate rowPredicate = rowToRemove.getPredicate();
        if (rowPredicate.isCompoundPredicate()) {
            final CompoundPredicate compoundPredicate = rowPredicate
                    .getCompoundPredicate();
            compoundPredicate.replaceInParentWithChildren();
            for (final Predicate child : compoundPredicate.getChildren()) {
                child.getRowWidget().parentChanged();
            }
        } else {
            removeParentIfOnlyChild(rowToRemove);
            rowPredicate.removeFromParent();
        }
        // Widget disposal and relayout happen before the row leaves the list, and buttons are
        // refreshed afterward against the new count.
        rowToRemove.dispose();
        layout(true, true);
        rows.remove(rowToRemove);
        updateRemoveButtons();
    }

    /**
     * Recurses through handleRemovePredicateRow on the parent's row, which may in turn dissolve
     * further groups.
     */
    private void removeParentIfOnlyChild(
            @NotNull PredicateEditorRow rowToRemoveParentOf) {
        if (rowToRemoveParentOf.getPredicate().getParent().getChildren().size() == 1) {
            handleRemovePredicateRow(rowToRemoveParentOf.getPredicate()
                    .getParent().getRowWidget());
        }
    }

    /**
     * Each row is refreshed because any row's visibility can change when the overall comparison
     * count changes.
     */
    public void updateRemoveButtons() {
        for (final PredicateEditorRow row : rows) {
            row.updateRemoveButton();
        }
    }

    protected void handleAddPredicateRow(@NotNull PredicateEditorRow rowToInsertAfter) {
        addPredicateRow(rowToInsertAfter, createEmptyComparisonPredicate());
    }

    /**
     * Uses the first non-compound template's first key path, first operator and default right-hand
     * value. Requires at least one such template with a non-empty map and operator list, or this
     * throws.
     */
    @NotNull
    private ComparisonPredicate createEmptyComparisonPredicate() {
        final ComparisonPredicate newPredicate = new ComparisonPredicate();
        PredicateEditorRowTemplate firstNonCompoundTemplate = null;
        for (final PredicateEditorRowTemplate template : rowTemplates) {
            if (!template.isCompound()) {
                firstNonCompoundTemplate = template;
                break;
            }
        }
        final Map.Entry<String, String> firstField = firstNonCompoundTemplate
                .getKeyPathToTitleMap().entrySet().iterator().next();
        newPredicate.setLhs(firstField.getKey());
        newPredicate.setOperator(firstNonCompoundTemplate
                .getPredicateOperators().iterator().next());
        newPredicate.setRhs(firstNonCompoundTemplate.getDefaultRhs());
        return newPredicate;
    }

    /**
     * The model is updated first, then the row widget is built; SWT appends a new child last, so
     * moveAbove puts it straight after rowToInsertAfter. Example: rows [A,B,C], inserting after A
     * (index 0 < 2) moves the new row above B and stores it at index 1, giving [A,new,B,C].
     */
    private PredicateEditorRow addPredicateRow(
            @NotNull PredicateEditorRow rowToInsertAfter,
            @NotNull Predicate newPredicate) {
        rowToInsertAfter.getPredicate().addSiblingOrChild(newPredicate);
        final PredicateEditorRow newRow = newPredicate.isComparisonPredicate() ? new ComparisonPredicateRow(
                this, newPredicate.getComparisonPredicate())
                : new CompoundPredicateRow(this,
                        newPredicate.getCompoundPredicate());
        final int indexOfPreviousRow = rows.indexOf(rowToInsertAfter);
        if (indexOfPreviousRow < rows.size() - 1) {
            newRow.moveAbove(rows.get(indexOfPreviousRow + 1));
            rows.add(indexOfPreviousRow + 1, newRow);
        } else {
            rows.add(newRow);
        }
        updateRemoveButtons();
        return newRow;
    }

    /**
     * The new group is inserted after the given row and then given one empty comparison, so it
     * never appears empty.
     */
    protected void handleAddCompoundPredicateRow(
            @NotNull PredicateEditorRow predicateEditorRow) {
        final CompoundPredicate compoundPredicate = createEmptyCompoundPredicate();
        final PredicateEditorRow compoundRow = addPredicateRow(
                predicateEditorRow, compoundPredicate);
        addPredicateRow(compoundRow, createEmptyComparisonPredicate());
    }

    /**
     * New groups default to the ANY type.
     */
    private CompoundPredicate createEmptyCompoundPredicate() {
        final CompoundPredicate newPredicate = new CompoundPredicate();
        newPredicate
                .setCompoundPredicateType(CompoundPredicate.CompoundPredicateType.ANY);
        return newPredicate;
    }
}
