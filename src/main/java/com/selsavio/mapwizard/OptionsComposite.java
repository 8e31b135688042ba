/*
 * Builds the options form of the mapping wizard as a two-column SWT grid with seven rows:
 * encoding, date format, weight unit, two check boxes, a separator, and the map name. GridLayout
 * fills cells left to right, two per row, so the order in which children are created decides where
 * each one lands. Each label is created just before its control, and an empty Label fills the left
 * cell beside each check box. The controls are protected so OptionsController in the same package
 * can fill them from the model and read them back. Only the encoding combo gets items here, and
 * the controller's prepare replaces them.
 */
package com.selsavio.mapwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class OptionsComposite extends Composite {
	@Nullable
	private Label dateFormatLabel = null;
	/**
	 * Read-only and created empty. OptionsController fills its items and writes the selected text
	 * back to the model.
	 */
	protected Combo dateFormatCombo = null;
	private Label weightUnitLabel = null;
	protected Combo weightUnitCombo = null;
	private Label separatorLabel = null;
	private Label nameLabel = null;
	/**
	 * The controller stores this text as the map's name and only allows Next when it is not blank.
	 */
	protected Text mapNameText = null;
	protected Button subBillBox = null;
	protected Combo encodingCombo;
	protected Button addressLastNameFirst;

	public OptionsComposite(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// The name field takes the spare width of the second column, so it stretches when the
		// dialog is resized.
		GridData mapNameTextGridData = new GridData();
		mapNameTextGridData.grabExcessHorizontalSpace = true;
		mapNameTextGridData.verticalAlignment  = GridData.CENTER;
		mapNameTextGridData.horizontalAlignment  = SWT.FILL;
		GridData nameLabelGridData = new GridData();
		nameLabelGridData.horizontalAlignment  = GridData.END;
		nameLabelGridData.verticalAlignment  = GridData.CENTER;
		GridData separatorGridData = new GridData();
		// Spanning both columns gives the separator a row of its own, between the check boxes and
		// the map name.
		separatorGridData.horizontalSpan = 2;
		separatorGridData.verticalAlignment  = GridData.CENTER;
		separatorGridData.grabExcessHorizontalSpace = true;
		separatorGridData.horizontalAlignment  = SWT.FILL;
		GridData dateFormatLabelGridData = new GridData();
		dateFormatLabelGridData.horizontalAlignment = GridData.END;
		dateFormatLabelGridData.verticalAlignment = GridData.CENTER;
		GridData weightUnitLabelGridData = new GridData();
		weightUnitLabelGridData.horizontalAlignment = GridData.END;
		weightUnitLabelGridData.verticalAlignment = GridData.CENTER;
		GridLayout layout = new GridLayout();
		// Two columns: right-aligned captions on the left and their controls on the right.
		layout.numColumns = 2;
		
		Label encodingLabel = new Label(this,SWT.NONE);
		encodingLabel.setAlignment(SWT.RIGHT);
		// The fixed 100-pixel hint keeps the caption column at least that wide whatever the label
		// texts are.
		GridData encodingLabelGridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false,1,1);
		encodingLabelGridData.widthHint = 100;
		encodingLabel.setLayoutData(encodingLabelGridData);
		encodingLabel.setText("Encoding:");
		encodingCombo = new Combo(this, SWT.READ_ONLY);
		// These two entries only hold the combo's place; OptionsController.prepare replaces them
		// with the sorted supported encodings.
		encodingCombo.setItems(new String [] {"ASCII", "UTF-8"});
		GridData encodingComboGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false,1,1);
		encodingComboGridData.widthHint = 150;
		encodingCombo.setLayoutData(encodingComboGridData);
		
		dateFormatLabel = new Label(this, SWT.NONE);
		dateFormatLabel.setText("Date Format:");
		dateFormatLabel.setLayoutData(dateFormatLabelGridData);
		// GridLayout positions children when a layout pass runs, so setting it after some children
		// exist still places them by creation order.
		this.setLayout(layout);
		createDateFormatCombo();
		// Sets the composite's starting size to 360 by 330 pixels.
		this.setSize(new Point(360, 330));
		weightUnitLabel = new Label(this, SWT.NONE);
		weightUnitLabel.setText("Weight Unit:");
		weightUnitLabel.setLayoutData(weightUnitLabelGridData);
		createWeightUnitCombo();
		
		// Empty placeholder in the left column, so the check box lines up under the combos in the
		// right column.
		new Label(this, SWT.NONE);
		GridData subBillBoxGridData = new GridData();
		subBillBoxGridData.verticalAlignment = GridData.CENTER;
		subBillBoxGridData.horizontalAlignment = SWT.LEFT;
		subBillBox = new Button (this, SWT.CHECK);
		subBillBox.setText("Use Bill To as Ship To as Needed");
		subBillBox.setLayoutData(subBillBoxGridData);
		
		// Another left-cell placeholder, for the second check box.
		new Label(this, SWT.NONE);
		GridData addressLastNameFirstGridData = new GridData();
		addressLastNameFirstGridData.verticalAlignment = GridData.CENTER;
		addressLastNameFirstGridData.horizontalAlignment = SWT.LEFT;
		addressLastNameFirst = new Button (this, SWT.CHECK);
		addressLastNameFirst.setText("Address Last Name first");
		addressLastNameFirst.setLayoutData(addressLastNameFirstGridData);
		// The check box only says which part of a combined full name comes first, for maps where
		// first and last name go to one field.
		addressLastNameFirst.setToolTipText("When First Name and Last Name mapped to one single field this option indicates that Last Name goes first in a single full name. By Default Last Name goes at the end.");
		
		separatorLabel = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		separatorLabel.setText("Label");
		separatorLabel.setLayoutData(separatorGridData);
		nameLabel = new Label(this, SWT.NONE);
		nameLabel.setText("Map Name:");
		nameLabel.setLayoutData(nameLabelGridData);
		mapNameText = new Text(this, SWT.BORDER);
		mapNameText.setLayoutData(mapNameTextGridData);
	}

	/**
	 * This method initializes dateFormatCombo
	 * 
	 */
	private void createDateFormatCombo() {
		GridData dateFormatComboGridData = new GridData();
		dateFormatComboGridData.widthHint = 150;
		dateFormatComboGridData.horizontalAlignment = SWT.LEFT;
		dateFormatComboGridData.verticalAlignment = GridData.CENTER;
		// READ_ONLY lets the user pick only a listed item, so getText returns one of the items the
		// controller supplied. NONE adds no bits.
		dateFormatCombo = new Combo(this, SWT.NONE|SWT.READ_ONLY);
		dateFormatCombo.setLayoutData(dateFormatComboGridData);
	}

	/**
	 * This method initializes weightUnitCombo
	 * 
	 */
	private void createWeightUnitCombo() {
		GridData weightUnitComboGridData = new GridData();
		weightUnitComboGridData.widthHint = 150;
		weightUnitComboGridData.horizontalAlignment = SWT.LEFT;
		weightUnitComboGridData.verticalAlignment = GridData.CENTER;
		// Same setup as the date combo: fixed 150-pixel width, left-aligned, read-only.
		weightUnitCombo = new Combo(this, SWT.NONE|SWT.READ_ONLY);
		weightUnitCombo.setLayoutData(weightUnitComboGridData);
	}
}
