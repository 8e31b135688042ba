package org.eclipse.swt.widgets;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.predicate.CompoundPredicate;
import org.eclipse.swt.predicate.CompoundPredicate.CompoundPredicateType;
import org.eclipse.swt.predicate.Predicate;
import org.jetbrains.annotations.NotNull;

/**
 * A row that displays a {@link org.eclipse.swt.predicate.CompoundPredicate CompoundPredicate}.
 *
 */
public class CompoundPredicateRow extends PredicateEditorRow
{
	/** the compound predicate for the row */
	private final CompoundPredicate compoundPredicate;

	/**
	 * Creates a new {@code CompoundPredicateRow}.
	 *
	 * @param predicateEditor    the {@link PredicateEditor} holding this row
	 * @param predicate          the compound predicate represented in this row
	 */
	public CompoundPredicateRow(@NotNull PredicateEditor predicateEditor, @NotNull CompoundPredicate predicate)
	{
		super(predicateEditor, predicate);
		this.compoundPredicate = predicate;
		createCompoundPredicateRow();
		createAddRemoveButtons();
	}

	/**
	 * Creates the combo used for selecting the type of the compound predicate and the label on the
	 * right of the combo.
	 */
	private void createCompoundPredicateRow()
	{
		// The combo label is converted back to a type, so each type's combo text must map back
		// through getByLabel.
		SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Combo compoundPredicateTypeCombo = ((Combo) e.getSource());
				String selectedCompoundPredicateLabel = compoundPredicateTypeCombo.getItem(compoundPredicateTypeCombo
						.getSelectionIndex());
				CompoundPredicateType type = CompoundPredicateType.getByLabel(selectedCompoundPredicateLabel);
				compoundPredicate.setCompoundPredicateType(type);
			}
		};
		List<CompoundPredicateType> predicateTypes = Arrays.asList(CompoundPredicateType.values());
		CompoundPredicateType selectedType = compoundPredicate.getCompoundPredicateType();
		// The items are the enum types themselves, shown through the combo helper.
		createComboWithItemsAndSelection(this, predicateTypes, selectedType, listener);

		Label followingAreTrueLabel = new Label(this, SWT.LEFT);
		followingAreTrueLabel.setText("of the following are true");
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		followingAreTrueLabel.setLayoutData(gridData);
	}

	@Override
	protected void parentChanged()
	{
		super.parentChanged();
		for (Predicate child : compoundPredicate.getChildren())
		{
			child.getRowWidget().parentChanged();
		}
	}
}
