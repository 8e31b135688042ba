/*
 * Connects the pick report tab to PickReport and its CSV export. doApply reads the tab's widgets
 * into a new PickReport and registers it with setReport. getCsvExporter takes the current report,
 * builds its data source and wraps it in a PickReportCSVExporter. _createView supplies the
 * PickReportTabComposite that doApply casts getView() to.
 */
package com.selsavio.plugins.modules.pickreport;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.tablestorage.CSVExporter;
import com.selsavio.plugins.reports.ReportNoPagesException;
import com.selsavio.ui.reports.ReportsController;
import com.selsavio.ui.reports.ReportsTab;
import com.selsavio.util.gui.SGuiUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.jetbrains.annotations.Nullable;

public class PickReportTabController
  extends ReportsController
{
  public PickReportTabController()
  {
    super("com.selsavio.plugins.modules.pickreport.PickReportTabController");
  }
  
  protected void doApply()
  {
    PickReportTabComposite tab = (PickReportTabComposite) getView();
    // Combo index 1 selects only the user's selected unshipped orders; index 0 searches all
    // unshipped orders.
    PickReport report = new PickReport(tab.getOrderSetCombo().getSelectionIndex() == 1);
    
    try {
      if(tab.getDateRangeCheck().getSelection()) {
        report.setDateRange(SGuiUtil.getDate(tab.getDateLower()), SGuiUtil.getDate(tab.getDateUpper()));
      }
      if(tab.getOrderNumberRangeCheck().getSelection()) {
        report.setOrderRange(tab.getNumberRangeLower().getSelection(), tab.getNumberRangeUpper().getSelection());
      }
    } catch(Exception e) {
      MessageBox error = new MessageBox(MainFrame.getShell(), SWT.OK | SWT.ICON_WARNING);
      error.setText("Warning");
      error.setMessage("Invalid ship date or order number range!");
      error.open();
      return;
    }
    
    setReport(report);
  }
  
  protected boolean hasCsvExporter()
  {
    return true;
  }
  
  protected @Nullable CSVExporter getCsvExporter(String filename)
    throws ReportNoPagesException
  {
    PickReport report = (PickReport) getReport();
    
    // getDataSource runs the order search again, and the cast holds because
    // PickReport.getDataSource returns a PickDataSource.
    return new PickReportCSVExporter(new File(filename), report.getOrders(), (PickDataSource) report.getDataSource());
  }
  
  public ReportsTab _createView(Composite folder)
  {
    return new PickReportTabComposite(folder, SWT.NONE);
  }
}
