/*
 * Builds the settings panel of the carrier report tab and exposes its widgets through getters.
 * initSettingsComposite stacks two rows of filter controls in a five-column grid, then adds a
 * three-column row with the report type and the grouping choice. CarrierReportTabController reads
 * the widgets' current state when it builds a report. Every getter returns null until
 * initSettingsComposite has run.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.ui.reports.ReportsTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class CarrierReportTabComposite extends ReportsTab {
	/**
	 * Its selection becomes CarrierReport's groupByCarrier flag.
	 */
	private Button groupByCarrierCheck;
	/**
	 * The two spinners hold the order-number bounds; either one may be the larger, since
	 * CarrierReport orders them before searching.
	 */
	private Spinner numberRangeUpper;
	private Spinner numberRangeLower;
	private Button orderNumberRangeCheck;
	private Button includeArchivedOrdersCheck;
	private DateTime dateUpper;
	private DateTime dateLower;
	private Button dateRangeCheck;
	private Combo reportTypeCombo;

	/**
	 * @param parent
	 * @param style
	 */
	public CarrierReportTabComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 
	 * @param parent
	 */
	@SuppressWarnings("hiding")
	protected void initSettingsComposite(Composite parent) {
		// Outer single-column container that stacks the filter grid above the report-type row;
		// zero margins keep it flush with its parent.
		Composite settingsComposite = new Composite(parent, SWT.NONE);
		settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		final GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		settingsComposite.setLayout(gridLayout_2);

		final Composite composite = new Composite(settingsComposite, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		// Five cells per row: check box, lower bound, "to", upper bound, and a fifth cell, which
		// the first row fills with the archived check box.
		gridLayout.numColumns = 5;
		composite.setLayout(gridLayout);

		dateRangeCheck = new Button(composite, SWT.CHECK);
		dateRangeCheck.setText("Ship Date Range: ");

		dateLower = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
		final GridData gd_dateLower = new GridData();
		gd_dateLower.verticalAlignment = SWT.BOTTOM;
		gd_dateLower.horizontalAlignment = SWT.FILL;
		dateLower.setLayoutData(gd_dateLower);

		Label toLabel = new Label(composite, SWT.NONE);
		toLabel.setText("to");

		dateUpper = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
		final GridData gd_dateUpper = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
		gd_dateUpper.verticalIndent = 1;
		dateUpper.setLayoutData(gd_dateUpper);

		includeArchivedOrdersCheck = new Button(composite, SWT.CHECK);
		includeArchivedOrdersCheck.setText("Include Archived Orders");

		orderNumberRangeCheck = new Button(composite, SWT.CHECK);
		orderNumberRangeCheck.setText("Order Number Range:");

		numberRangeLower = new Spinner(composite, SWT.BORDER);
		numberRangeLower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// The allowed range is 0 to 99999999, with 0 being the SWT default minimum.
		numberRangeLower.setMaximum(99999999);

		Label toLabel_1 = new Label(composite, SWT.NONE);
		toLabel_1.setText("to");

		numberRangeUpper = new Spinner(composite, SWT.BORDER);
		numberRangeUpper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		numberRangeUpper.setMaximum(99999999);
		// An empty label fills the fifth cell of the order-number row so that the grid stays
		// aligned.
		new Label(composite, SWT.NONE);

		final Composite composite_1 = new Composite(settingsComposite, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		final GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		// Three cells: the label, the combo and the grouping check box.
		gridLayout_1.numColumns = 3;
		composite_1.setLayout(gridLayout_1);

		final Label reportTypeLabel = new Label(composite_1, SWT.NONE);
		reportTypeLabel.setText("Report Type:");

		reportTypeCombo = new Combo(composite_1, SWT.READ_ONLY);
		// The item order must match CarrierReport's formTypes, since the selected index picks both
		// the title and the layout file.
		reportTypeCombo.setItems(new String[] { "Bar Chart", "Pie Chart" });
		// Selecting the first item keeps getSelectionIndex from returning -1, which CarrierReport
		// would use as an array index.
		reportTypeCombo.select(0);

		groupByCarrierCheck = new Button(composite_1, SWT.CHECK);
		groupByCarrierCheck.setText("Group by Carrier");
	}

	/**
	 * @return the dateRangeCheck
	 */
	protected Button getDateRangeCheck() {
		// The getters hand the widgets to CarrierReportTabController, which reads their state in
		// doApply.
		return dateRangeCheck;
	}

	protected DateTime getDateLower() {
		return dateLower;
	}

	protected DateTime getDateUpper() {
		return dateUpper;
	}

	protected Button getIncludeArchivedOrdersCheck() {
		return includeArchivedOrdersCheck;
	}

	protected Button getOrderNumberRangeCheck() {
		return orderNumberRangeCheck;
	}

	protected Spinner getNumberRangeLower() {
		return numberRangeLower;
	}

	protected Spinner getNumberRangeUpper() {
		return numberRangeUpper;
	}

	protected Combo getReportTypeCombo() {
		return reportTypeCombo;
	}

	/**
	 * @return the groupByCarrierCheck
	 */
	protected Button getGroupByCarrierCheck() {
		return groupByCarrierCheck;
	}
}
