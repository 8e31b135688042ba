/*
 * Builds one row of the rules table: a text field for the incoming ship type name, a weight range
 * section, and four combos for ship via, ship type, package type and packaging. The fields are
 * protected and final, so same-package code such as ConfigurationView's header alignment can read
 * their bounds. Widths come from local constants and from ConfigurationView's carrier and service
 * widths. setWeightField shows a stored weight in the user's preferred units.
 */
package com.selsavio.plugins.modules.shiptype.ui;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.gui.SwtText;

import java.text.DecimalFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class RuleView extends Composite {
	/**
	 * Same value, 125, as ConfigurationView's name, package type and packaging widths, though it
	 * is not derived from them.
	 */
	private static final int FIELD_WIDTH = 125;
	private static final int SMALL_FIELD_WIDTH = 45;
	protected final Text preconvertedShipType;
	protected final Label greaterThan;
	protected final Text minWeight;
	protected final Text maxWeight;
	protected final Combo shipViaComboBox;
	protected final Combo shipTypeComboBox;
	protected final Combo packageTypeComboBox;
	protected final Combo packagingComboBox;
	protected final Composite weightSection;
	private final DecimalFormat decimalFormat;

	/**
	 * Create the composite.
	 */
	public RuleView(Composite parent, int style) {
		super(parent, style);
		// Six columns: name text, weight section, and the four combos.
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		
		preconvertedShipType = new SwtText(this, SWT.BORDER);
		GridData gd_preconvertedShipType = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_preconvertedShipType.widthHint = FIELD_WIDTH;
		preconvertedShipType.setLayoutData(gd_preconvertedShipType);
		
		weightSection = new Composite(this, SWT.NONE);
		weightSection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Six inner columns: ≥, min field, unit, <, max field, unit.
		GridLayout gridLayout2 = new GridLayout(6, false);
		gridLayout2.marginHeight = 0;
		gridLayout2.marginWidth = 0;
		weightSection.setLayout(gridLayout2);
		
		// The labels show the range as at least the minimum and below the maximum.
		greaterThan = new Label(weightSection, SWT.NONE);
		greaterThan.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		greaterThan.setText("≥");
		
		minWeight = new SwtText(weightSection, SWT.BORDER | SWT.SINGLE);
		GridData gd_minWeight = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_minWeight.widthHint = SMALL_FIELD_WIDTH;
		minWeight.setLayoutData(gd_minWeight);
		
		Label minWeightUnitsLabel = new Label(weightSection, SWT.WRAP);
		// The unit abbreviation is read once, when the row is built, so a later change to the
		// preference does not relabel existing rows.
		minWeightUnitsLabel.setText(Preferences.getInstance().getWeightUnits().getAbbreviation()); 
		
		Label lessThan = new Label(weightSection, SWT.LEFT);
		lessThan.setText("<");
		
		maxWeight = new SwtText(weightSection, SWT.BORDER | SWT.SINGLE);
		GridData gd_maxWeight = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_maxWeight.widthHint = SMALL_FIELD_WIDTH;
		maxWeight.setLayoutData(gd_maxWeight);
		
		Label maxWeightUnitsLabel = new Label(weightSection, SWT.WRAP);
		maxWeightUnitsLabel.setText(Preferences.getInstance().getWeightUnits().getAbbreviation()); 
		
		shipViaComboBox = new SwtCombo(this, SWT.NONE);
		GridData gd_shipViaComboBox = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_shipViaComboBox.widthHint = ConfigurationView.carrierColumnWidth;
		shipViaComboBox.setLayoutData(gd_shipViaComboBox);
		
		shipTypeComboBox = new SwtCombo(this, SWT.NONE);
		GridData gd_shipTypeComboBox = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_shipTypeComboBox.widthHint = ConfigurationView.serviceColumnWidth;
		shipTypeComboBox.setLayoutData(gd_shipTypeComboBox);
		
		packageTypeComboBox = new SwtCombo(this, SWT.NONE);
		GridData gd_packageTypeComboBox = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_packageTypeComboBox.widthHint = FIELD_WIDTH;
		packageTypeComboBox.setLayoutData(gd_packageTypeComboBox);
		
		// Keeps at most one decimal digit and drops a trailing separator: 1.46 shows as "1.5" and
		// 3.0 as "3". The separator follows the default locale.
		decimalFormat = new DecimalFormat("#.#");
		decimalFormat.setDecimalSeparatorAlwaysShown(false);

		packagingComboBox = new SwtCombo(this, SWT.NONE);
		GridData gd_packagingComboBox = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_packagingComboBox.widthHint = FIELD_WIDTH;
		packagingComboBox.setLayoutData(gd_packagingComboBox);
	}

	/**
	 * Converts the weight into the preferred units before formatting. A null weight and an unset
	 * weight, which raises DBUnsetException, both leave the field empty.
	 */
	protected void setWeightField(Text weightField, @Nullable DBWeight weight) {
		try {
			if (weight != null) {
				Double d = weight.doubleValue(Preferences.getInstance().getWeightUnits());
				weightField.setText(decimalFormat.format(d));
			} else {
				weightField.setText("");
			}
		} catch (DBUnsetException e) {
			weightField.setText("");
		}
	}
}
