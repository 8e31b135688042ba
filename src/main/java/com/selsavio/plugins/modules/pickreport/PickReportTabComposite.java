/*
 * Builds the pick report's settings panel on top of the standard reports tab and exposes its
 * widgets to PickReportTabController. initSettingsComposite fills a five-column grid in order. The
 * first row holds the date check, start date, "to", end date and the "Included Orders:" label; the
 * second holds the number check, lower spinner, "to", upper spinner and the order set combo, which
 * so sits under its label. The getters return the live widgets, so the controller reads their
 * current state when the user applies.
 */
package com.selsavio.plugins.modules.pickreport;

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

/**
 * Provides custom GUI fields on top of default Report GUI
 */
public class PickReportTabComposite
  extends ReportsTab
{
  private Combo orderSetCombo;
  private Spinner numberRangeUpper;
  private Spinner numberRangeLower;
  private Button orderNumberRangeCheck;
  private DateTime dateUpper;
  private DateTime dateLower;
  private Button dateRangeCheck;

  public PickReportTabComposite(Composite parent, int style)
  {
    super(parent, style);
  }
  
  protected void initSettingsComposite(Composite parent)
  {
    // Zero-margin wrapper that fills and grows with the parent.
    Composite settingsComposite = new Composite(parent, SWT.NONE);
    settingsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    GridLayout gridLayout_2 = new GridLayout();
    gridLayout_2.marginWidth = 0;
    gridLayout_2.marginHeight = 0;
    settingsComposite.setLayout(gridLayout_2);
    
        Composite composite = new Composite(settingsComposite, SWT.NONE);
          GridLayout gridLayout = new GridLayout();
          gridLayout.marginHeight = 0;
          gridLayout.marginWidth = 0;
          // Five columns is what splits the widgets below into two rows of five; adding or
          // removing one shifts every later widget into a different cell.
          gridLayout.numColumns = 5;
          composite.setLayout(gridLayout);
          
              // When unchecked, the controller ignores both date pickers.
              dateRangeCheck = new Button(composite, SWT.CHECK);
              dateRangeCheck.setText("Order Date Range: ");
              dateLower = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
              {
                  GridData gd_dateLower = new GridData();
                  gd_dateLower.horizontalAlignment = GridData.FILL;
                  gd_dateLower.verticalAlignment = SWT.BOTTOM;
                  dateLower.setLayoutData(gd_dateLower);
              }
              Label toLabel = new Label(composite, SWT.NONE);
              toLabel.setText("to");
              dateUpper = new DateTime(composite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
              GridData gd_dateUpper = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
              gd_dateUpper.verticalIndent = 1;
              dateUpper.setLayoutData(gd_dateUpper);
  
              Label includedOrdersLabel = new Label(composite, SWT.NONE);
              includedOrdersLabel.setText("Included Orders:");
        
              // When unchecked, the controller ignores both spinners.
              orderNumberRangeCheck = new Button(composite, SWT.CHECK);
              orderNumberRangeCheck.setText("Order Number Range:");
              numberRangeLower = new Spinner(composite, SWT.BORDER);
              numberRangeLower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
              // SWT's default Spinner maximum is 100, which would cap order numbers; both spinners
              // are raised to 99999999.
              numberRangeLower.setMaximum(99999999);
              Label toLabel_1 = new Label(composite, SWT.NONE);
              toLabel_1.setText("to");
              numberRangeUpper = new Spinner(composite, SWT.BORDER);
              numberRangeUpper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
              numberRangeUpper.setMaximum(99999999);
          
              orderSetCombo = new Combo(composite, SWT.READ_ONLY);
              // Index 1 means selected orders only, because the controller tests the selection
              // index against 1; reordering these entries changes that meaning.
              orderSetCombo.setItems(new String[] {"All Unshipped Orders", "Selected Unshipped Orders"});
              // Defaults to all unshipped orders.
              orderSetCombo.select(0);
              orderSetCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  }

  protected Button getDateRangeCheck()
  {
    return dateRangeCheck;
  }

  protected DateTime getDateLower()
  {
    return dateLower;
  }

  protected DateTime getDateUpper()
  {
    return dateUpper;
  }

  protected Button getOrderNumberRangeCheck()
  {
    return this.orderNumberRangeCheck;
  }

  protected Spinner getNumberRangeLower()
  {
    return numberRangeLower;
  }

  protected Spinner getNumberRangeUpper()
  {
    return numberRangeUpper;
  }
  
  protected Combo getOrderSetCombo()
  {
    return orderSetCombo;
  }
}
