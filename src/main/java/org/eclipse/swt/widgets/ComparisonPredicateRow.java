package org.eclipse.swt.widgets;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.predicate.ComparisonPredicate;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.eclipse.swt.widgets.PredicateEditor.AttributeType;
import org.eclipse.swt.widgets.PredicateEditor.PredicateOperatorType;
import org.jetbrains.annotations.NotNull;

/**
 * A row that displays a {@link org.eclipse.swt.predicate.ComparisonPredicate ComparisonPredicate}.
 *
 */
public class ComparisonPredicateRow extends PredicateEditorRow
{
	private final ComparisonPredicate predicate;
	/** the {@link PredicateEditorRowTemplate} associated with this predicate */
	private PredicateEditorRowTemplate template;
	/** the composite that contains the following controls: operator combo, value text controls, extra parameters combos */
	private Composite operatorAndValueContainer;
	/** the tags control that allows to edit multiple choice values */
	private TagsEditor tagsEditor;

	// value controls
	/** the text field for entering custom value for the rhs part of the predicate expression (created on demand) */
	private Text customValueText;

	/**
	 * Building order matters: the template must be resolved before the operator and value
	 * controls, which read it throughout.
	 */
	ComparisonPredicateRow(@NotNull PredicateEditor predicateEditor, @NotNull ComparisonPredicate predicate)
	{
		super(predicateEditor, predicate);
		this.predicate = predicate;

		template = predicateEditor.getTemplateByFieldPath(this.predicate.getLhs());

		createPredicateFieldCombo();
		createOperatorAndValueControls();
		createAddRemoveButtons();
	}

	/**
	 * Adds the combo used for selecting the field for the predicate.
	 *
	 * @return the combo for the predicate field selection
	 */
	private Combo createPredicateFieldCombo()
	{
		// The combo selects by title, so the left-hand key path is mapped to its display title
		// first.
		String selectedTitle = predicateEditor.keyPathsToTitle.get(predicate.getLhs());

		SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				predicateFieldChanged(((Combo) e.getSource()));
			}
		};
		Combo fieldCombo = createComboWithItemsAndSelection(this, predicateEditor.keyPathsToTitle.values(),
				selectedTitle, null);
		fieldCombo.addSelectionListener(listener);

		return fieldCombo;
	}

	/**
	 * Handles the change of the predicate field value.
	 *
	 * @param predicateFieldCombo the combo used for the predicate field selection
	 */
	private void predicateFieldChanged(Combo predicateFieldCombo)
	{
		// Assumes a selection exists; an index of -1 would make getItem throw.
		String selectedFieldTitle = predicateFieldCombo.getItem(predicateFieldCombo.getSelectionIndex());
		template = predicateEditor.getTemplateByFieldTitle(selectedFieldTitle);
		// The old right-hand value may not fit the new field's type, so it is reset before the
		// value controls read it back.
		predicate.setDefaultRhs();

		removeOperatorAndValueControls();
		createOperatorAndValueControls();
		// Recreated controls are appended after the add and remove buttons, so the new container
		// is moved back in front of them.
		operatorAndValueContainer.moveAbove(buttonsContainer);

		// Every key path whose title matches is written; with duplicate titles the last match in
		// iteration order wins.
		for (Entry<String, String> entry : template.getKeyPathToTitleMap().entrySet())
		{
			if (entry.getValue().equals(selectedFieldTitle))
			{
				predicate.setLhs(entry.getKey());
			}
		}

		layout(true, true);
	}

	/** Removes the operator and value controls from the row. */
	private void removeOperatorAndValueControls()
	{
		if (operatorAndValueContainer != null)
		{
			operatorAndValueContainer.dispose();
		}
		// The tags editor sits inside the disposed container, so it is already disposed here when
		// set; the field is not cleared and still refers to the old widget after a field change.
		if (tagsEditor != null)
		{
			tagsEditor.dispose();
		}
	}

	/** Creates the operator and value controls. */
	private void createOperatorAndValueControls()
	{
		operatorAndValueContainer = createHorizontalSpaceGrabbingContainer();
		createOperatorComboOrLabel();
		createValueControls();
	}

	private void createOperatorComboOrLabel()
	{
		Iterable<String> operators = getOperatorLabels(template.getPredicateOperators());
		// One operator needs no choice, so a fixed label is shown and the predicate's operator is
		// set from it.
		if (Iterables.size(operators) == 1)
		{//only one allowed operator - make it a label instead of a combo
			createOperatorLabel(operators.iterator().next());
		}
		else
		{//two or more operators - create a combo for selection
			createOperatorCombo(operators);
		}
	}

	/**
	 * Returns the labels corresponding to the passed predicate operator types.
	 * <p>Will substitute the labels for date types.</p>
	 *
	 * @param predicateOperatorTypes the predicate types for which to get the labels
	 * @return the labels corresponding to the predicate types
	 */
	public Iterable<String> getOperatorLabels(EnumSet<PredicateOperatorType> predicateOperatorTypes)
	{
		// The view is lazy: the date check runs on each iteration, so labels follow the template
		// current at that moment.
		return Iterables.transform(predicateOperatorTypes, new Function<PredicateOperatorType, String>()
		{
			@Override
			public String apply(PredicateOperatorType predicateOperatorType)
			{
				if (template.isDateOrDateTimeRightExpression())
				{
					return predicateOperatorType.getLabelForDateType();
				}
				else
				{
					return predicateOperatorType.label;
				}
			}
		});
	}

	private void createOperatorLabel(@NotNull String theOnlyOperator)
	{
		new Label(operatorAndValueContainer, SWT.NONE).setText(theOnlyOperator);
		// The label text is turned back into an operator, so every label must map back through
		// getByLabel.
		PredicateOperatorType operator = PredicateOperatorType.getByLabel(theOnlyOperator);
		predicate.setOperator(operator);
	}

	private void createOperatorCombo(Iterable<String> operators)
	{
		SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Combo operatorCombo = (Combo) e.getSource();
				String selectedOperator = operatorCombo.getItem(operatorCombo.getSelectionIndex());

				predicate.setOperator(PredicateOperatorType.getByLabel(selectedOperator));
			}
		};
		createComboWithItemsAndSelection(operatorAndValueContainer, operators, template.isDateOrDateTimeRightExpression() ? predicate.getOperator().getLabelForDateType() : predicate.getOperator().label, listener);
	}

	/** Creates the proper value controls based on whether the template is dynamic, is date, has a list of values or is simple. */
	private void createValueControls()
	{
		// A dynamic template takes precedence, so a dynamic date field still gets the tags editor.
		if (template.isDynamic())
		{
			createTagsEditorValueControls();
		}
		else if (template.isDateOrDateTimeRightExpression())
		{
			createDateValueControls();
		}
		else if (template.getRightExpressions() != null)
		{
			createComboValueControls();
		}
		else
		{
			createTextValueControls();
		}

		// after value controls a combo may appear for additional parameters (thus the method name)
		createExtraParametersControls();
	}

	private void createTagsEditorValueControls()
	{
		tagsEditor = new TagsEditor(operatorAndValueContainer);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tagsEditor.setLayoutData(gridData);

		SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				predicate.setRhs(tagsEditor.getTags());
			}
		};
		tagsEditor.addSelectionListener(listener);
		// For dynamic templates the right-hand value must be a list of strings, or this cast
		// fails.
		tagsEditor.setTags((List<String>) predicate.getRhs());
	}

	private void createDateValueControls()
	{
		GridLayout layout = (GridLayout) operatorAndValueContainer.getLayout();
		// The container starts with two columns; three leaves room for the date and the time
		// editor.
		layout.numColumns = 3;

		DateTime dateEditor = new DateTime(operatorAndValueContainer, SWT.DATE);
		Calendar calendar = Calendar.getInstance();
		// The right-hand value must be a non-null Date here.
		calendar.setTime((Date) predicate.getRhs());
		dateEditor.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dateEditor.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				DateTime dateEditor = (DateTime) e.getSource();
				Calendar calendar = Calendar.getInstance();
				// Each editor copies the current value and changes only its own fields, so the
				// date editor keeps the time part and the time editor keeps the date part.
				Date currentTime = (Date) ((Date) predicate.getRhs()).clone();
				calendar.setTime(currentTime);

				calendar.set(Calendar.YEAR, dateEditor.getYear());
				calendar.set(Calendar.MONTH, dateEditor.getMonth());
				calendar.set(Calendar.DAY_OF_MONTH, dateEditor.getDay());

				predicate.setRhs(calendar.getTime());
			}
		});

		if (template.isHasDateWithTimeRightExpression())
		{
			DateTime timeEditor = new DateTime(operatorAndValueContainer, SWT.TIME);
			timeEditor.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND));
			timeEditor.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DateTime dateEditor = (DateTime) e.getSource();
					Calendar calendar = Calendar.getInstance();
					Date currentTime = (Date) ((Date) predicate.getRhs()).clone();
					calendar.setTime(currentTime);

					calendar.set(Calendar.HOUR_OF_DAY, dateEditor.getHours());
					calendar.set(Calendar.MINUTE, dateEditor.getMinutes());
					calendar.set(Calendar.SECOND, dateEditor.getSeconds());

					predicate.setRhs(calendar.getTime());
				}
			});
		}
	}

	private void createComboValueControls()
	{
		SelectionAdapter listener = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				Combo rhsCombo = (Combo) e.getSource();
				String selectedComboItem = rhsCombo.getItem(rhsCombo.getSelectionIndex());

				// "Other..." adds a free-text field and clears the value until text is entered;
				// any other choice removes that field.
				if ("Other...".equals(selectedComboItem))
				{
					createCustomValueText();
					predicate.setRhs("");
				}
				else
				{
					removeCustomValueTextIfAny();
					predicate.setRhs(selectedComboItem);
				}
			}
		};
		List<String> possibleValues = template.getRightExpressions();
		Object selectedValue = predicate.getRhs();
		// A value outside the list is shown as "Other..." with the value in the text field, but
		// only when the template allows custom values.
		boolean customValueEntered = template.hasCustomAlternative() && !possibleValues.contains(selectedValue);
		if (customValueEntered)
		{
			selectedValue = "Other...";
		}
		Combo combo = createComboWithItemsAndSelection(operatorAndValueContainer, possibleValues, selectedValue, null);
		if (customValueEntered)
		{
			createCustomValueText();
			customValueText.setText((String) predicate.getRhs());
		}
		combo.addSelectionListener(listener);
	}

	private void createCustomValueText()
	{
		// A column is added before the text field is created, so it gets its own grid cell.
		changeOperatorAndValueContainerColumnNumber(1);
		customValueText = new Text(operatorAndValueContainer, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.minimumWidth = 50;
		customValueText.setLayoutData(gridData);
		layout(true, true);

		customValueText.addListener(SWT.FocusOut, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// Input is committed only on focus loss and with surrounding spaces removed.
				predicate.setRhs(customValueText.getText().trim());
			}
		});
	}

	/**
	 * Safe to call repeatedly: the null check stops the column count from dropping twice.
	 */
	private void removeCustomValueTextIfAny()
	{
		if (customValueText == null)
		{
			return;
		}

		customValueText.dispose();
		customValueText = null;
		changeOperatorAndValueContainerColumnNumber(-1);
		layout(true, true);
	}

	private void createTextValueControls()
	{
		int style = SWT.BORDER;
		boolean numeric = (template.getAttributeType() != null && template.getAttributeType().isNumeric());
		if (numeric)
		{
			// Numeric fields are right-aligned and filtered as typed.
			style |= SWT.TRAIL;
		}
		Text valueText = new PredicateText(operatorAndValueContainer, style);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.minimumWidth = 50;
		valueText.setLayoutData(gridData);

		// The right-hand value must be non-null here.
		valueText.setText(predicate.getRhs().toString());

		if (!numeric)
		{
			valueText.addListener(SWT.FocusOut, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					predicate.setRhs(valueText.getText());
				}
			});
		}
		else
		{
			final AttributeType attributeType = template.getAttributeType();
			valueText.addListener(SWT.Verify, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					// Control keys, digits, backspace and delete pass; decimal types also accept
					// '.' and ','. A ',' is read as a decimal point when the value is stored.
					boolean allowed = event.character == '\0' || Character.isDigit(event.character)
							|| event.character == '\b' || event.keyCode == SWT.DEL;
					if (!attributeType.isInteger())
					{
						allowed |= event.character == '.' || event.character == ',';
					}
					event.doit = allowed;
				}

			});
			valueText.addListener(SWT.FocusOut, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					String text = valueText.getText().trim();
					// Empty or unparsable text keeps the current value, which the field shows again.
					Object convertedValue;
					try
					{
						if (attributeType.isInteger())
						{
							convertedValue = Long.parseLong(text);
						}
						else
						{
							convertedValue = Double.parseDouble(text.replace(',', '.'));
						}
					}
					catch (NumberFormatException e)
					{
						// unparsable input keeps the current value
						valueText.setText(predicate.getRhs().toString());
						return;
					}
					predicate.setRhs(convertedValue);
				}
			});
		}
	}

	private void createExtraParametersControls()
	{
		Map<String, List<String>> additionalParameters = template.getAdditionalParameters();
		if (additionalParameters.isEmpty())
		{
			return;
		}
		// One extra column per parameter combo, added before the combos so each gets its own cell.
		changeOperatorAndValueContainerColumnNumber(additionalParameters.size());

		for (Entry<String, List<String>> entry : additionalParameters.entrySet())
		{
			String selectedValueForParameter = predicate.getAdditionalParametersValues().get(entry.getKey());
			SelectionAdapter listener = new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					Combo additionalParameterCombo = (Combo) e.getSource();
					String selectedValue = additionalParameterCombo.getItem(additionalParameterCombo
							.getSelectionIndex());

					// The value is matched against every parameter's list, so a value shared by
					// two lists is written to both keys.
					for (Entry<String, List<String>> entry : template.getAdditionalParameters().entrySet())
					{
						if (entry.getValue().contains(selectedValue))
						{
							predicate.getAdditionalParametersValues().put(entry.getKey(), selectedValue);
						}
					}
				}
			};
			createComboWithItemsAndSelection(operatorAndValueContainer, entry.getValue(), selectedValueForParameter,
					listener);
		}
	}

	private void changeOperatorAndValueContainerColumnNumber(int change)
	{
		GridLayout layout = (GridLayout) operatorAndValueContainer.getLayout();
		layout.numColumns += change;
	}

	/**
	 * Creates, configures and returns the container that contains the operator, value and extra parameters controls.
	 *
	 * @return the {@link Composite} that contains the operator, value and extra parameters controls
	 */
	private Composite createHorizontalSpaceGrabbingContainer()
	{
		Composite container = new Composite(this, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		container.setLayoutData(gridData);
		// Two columns fit the operator control and one value control; other methods adjust this
		// count.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		return container;
	}

	@Override
	public PredicateEditorRowTemplate getTemplate()
	{
		return this.template;
	}

	@Override
	public void criterionChanged(String newCriterion)
	{
		// Only valid for dynamic templates, where tagsEditor has been created; otherwise it is
		// null.
		List<String> rightValues = template.getTokensCallback().getRightValues(newCriterion);
		tagsEditor.setAllowedTags(rightValues);
		layout(true, true);
	}
}
