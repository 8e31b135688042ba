/*
 * Lays out the settings area of the ship manifest tab and exposes each input widget to
 * ShipManifestTabController through protected getters. The widgets only hold state; the controller
 * reads their selections when the report is applied.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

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

public class ShipManifestTabComposite extends ReportsTab {
  private Combo orderSetCombo;
  private Spinner numberRangeUpper;
  private Spinner numberRangeLower;
  private Button orderNumberRangeCheck;
  private DateTime dateUpper;
  private DateTime dateLower;
  private Button dateRangeCheck;

  public ShipManifestTabComposite(Composite parent, int style) {
    super(parent, style);
  }

  protected void initSettingsComposite(Composite parent) {
    // The outer composite fills the tab, and its zero-margin grid holds the inner composite that
    // carries the inputs.
    Composite settingsComposite = new Composite(parent, SWT.NONE);
    settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout gridLayout_2 = new GridLayout();
    gridLayout_2.marginWidth = 0;
    gridLayout_2.marginHeight = 0;
    settingsComposite.setLayout(gridLayout_2);

    Composite composite = new Composite(settingsComposite, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    // Five columns wrap the widgets row by row. Row one is the date check, start date, "to", end
    // date and the "Included Orders:" label. Row two is the number check, low spinner, "to", high
    // spinner and the order set combo, so the combo sits under its label.
    gridLayout.numColumns = 5;
    composite.setLayout(gridLayout);

    dateRangeCheck = new Button(composite, SWT.CHECK);
    dateRangeCheck.setText("Ship Date Range: ");

    dateLower = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
    dateLower.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1));

    Label toLabel = new Label(composite, SWT.NONE);
    toLabel.setText("to");

    dateUpper = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
    GridData gd_dateUpper = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
    gd_dateUpper.verticalIndent = 1;
    dateUpper.setLayoutData(gd_dateUpper);

    Label includedOrdersLabel = new Label(composite, SWT.NONE);
    includedOrdersLabel.setText("Included Orders:");

    orderNumberRangeCheck = new Button(composite, SWT.CHECK);
    orderNumberRangeCheck.setText("Order Number Range:");

    numberRangeLower = new Spinner(composite, SWT.BORDER);
    numberRangeLower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    // Raises the spinner ceiling above SWT's default so order numbers of up to eight digits can be
    // entered; the high spinner gets the same limit.
    numberRangeLower.setMaximum(99999999);

    Label toLabel_1 = new Label(composite, SWT.NONE);
    toLabel_1.setText("to");

    numberRangeUpper = new Spinner(composite, SWT.BORDER);
    numberRangeUpper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    numberRangeUpper.setMaximum(99999999);

    orderSetCombo = new Combo(composite, SWT.READ_ONLY);
    // The controller reads only the index: 0 excludes archived orders, 1 includes them, and 2
    // limits the report to the selected orders, archived ones included.
    orderSetCombo.setItems(new String[] {"All Unarchived Orders", "All Orders", "Selected Orders"});
    orderSetCombo.select(0);
    orderSetCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

  }

  protected Button getDateRangeCheck() {
    return dateRangeCheck;
  }

  protected DateTime getDateLower() {
    return dateLower;
  }

  protected DateTime getDateUpper() {
    return dateUpper;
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

  protected Combo getOrderSetCombo() {
    return orderSetCombo;
  }

}
