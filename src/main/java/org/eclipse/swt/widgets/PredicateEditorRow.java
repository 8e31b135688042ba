/*
 * Base widget for one editor row: a three-column grid row that registers itself on its predicate,
 * indents by the predicate's nesting depth and can add "-", "+" and "++" buttons that call back
 * into the editor's remove and add handlers. Subclasses build the controls; this class supplies
 * combo creation, indentation and remove-button visibility.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.predicate.Predicate;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single row of a {@link PredicateEditor}, showing one predicate together
 * with its remove and add buttons.
 */
public abstract class PredicateEditorRow extends BorderedComposite {

    private final Predicate predicate;

    protected final PredicateEditor predicateEditor;

    protected Composite buttonsContainer;

    private Button removeButton;

    /**
     * The row registers itself on its predicate so the editor can later reach the widget from the
     * predicate, e.g. when dissolving a group.
     */
    PredicateEditorRow(
            @NotNull final PredicateEditor predicateEditor,
            @NotNull final Predicate predicate) {
        super(predicateEditor, SWT.NONE);
        final GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        setLayout(layout);
        final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true,
                false);
        setLayoutData(gridData);
        this.predicate = predicate;
        this.predicateEditor = predicateEditor;
        predicate.setRowWidget(this);
        setLeftIndent();
    }

    /**
     * Indents the row according to the nesting level of its predicate.
     */
    private void setLeftIndent() {
        final GridLayout layout = (GridLayout) getLayout();
        layout.marginLeft = predicate.getNestingLevel() * 30;
        if (layout.marginLeft == 0) {
            layout.marginLeft = 5;
        }
    }

    /**
     * Selects the last item whose text equals selectedValue's text, or index 0 when none matches
     * or it is null. A Selection event is sent after selecting so the listener also handles the
     * initial value.
     */
    protected Combo createComboWithItemsAndSelection(Composite parent,
            Iterable<?> values, @Nullable Object selectedValue,
            SelectionAdapter listener) {
        final Combo combo = new Combo(parent, SWT.READ_ONLY);
        if (listener != null) {
            combo.addSelectionListener(listener);
        }
        int selectedIndex = 0;
        int index = 0;
        for (final Object value : values) {
            combo.add(value.toString());
            if (selectedValue != null
                    && selectedValue.toString().equals(value.toString())) {
                selectedIndex = index;
            }
            index++;
        }
        combo.select(selectedIndex);
        combo.sendEvent(SWT.Selection);
        return combo;
    }

    /**
     * Must run before updateRemoveButton, which relies on the remove button created here.
     */
    protected void createAddRemoveButtons() {
        this.buttonsContainer = new Composite(this, SWT.NONE);
        final RowLayout buttonsContainerLayout = new RowLayout();
        buttonsContainerLayout.marginTop = 0;
        buttonsContainerLayout.marginBottom = 0;
        buttonsContainerLayout.marginLeft = 0;
        buttonsContainerLayout.marginLeft = 0;
        buttonsContainer.setLayout(buttonsContainerLayout);
        removeButton = new Button(buttonsContainer, SWT.PUSH);
        removeButton.setText("-");
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                predicateEditor.handleRemovePredicateRow(PredicateEditorRow.this);
            }
        });
        final Button addButton = new Button(buttonsContainer, SWT.PUSH);
        addButton.setText("+");
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                predicateEditor.handleAddPredicateRow(PredicateEditorRow.this);
            }
        });
        final Button addCompoundButton = new Button(buttonsContainer,
                SWT.PUSH);
        addCompoundButton.setText("++");
        addCompoundButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                predicateEditor
                        .handleAddCompoundPredicateRow(PredicateEditorRow.this);
            }
        });
    }

    public void updateRemoveButton() {
        removeButton.setVisible(isRemoveButtonVisible());
    }

    /**
     * The root group is never removable; a comparison is removable only while the whole editor
     * holds more than one, so with two comparisons both show "-", and with one it is hidden.
     */
    private boolean isRemoveButtonVisible() {
        final boolean nonRootCompoundPredicate = predicate
                .isCompoundPredicate() && predicate.getParent() != null;
        final boolean notTheOnlyComparisonPredicate = !predicate
                .isCompoundPredicate()
                && predicateEditor.getComparisonPredicatesCount() > 1;
        return nonRootCompoundPredicate || notTheOnlyComparisonPredicate;
    }

    /**
     * Called after the predicate moves to a new parent, so the indent is recomputed from the new
     * depth.
     */
    protected void parentChanged() {
        setLeftIndent();
        layout(true, true);
    }

    public PredicateEditorRowTemplate getTemplate() {
        return null;
    }

    public void criterionChanged(String newCriterion) {
    }

    @NotNull
    public Predicate getPredicate() {
        return predicate;
    }

}
