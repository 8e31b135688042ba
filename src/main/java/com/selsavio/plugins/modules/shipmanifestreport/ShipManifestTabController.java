/*
 * Turns the tab's inputs into a ShipManifestReport and supplies its CSV export. doApply builds and
 * configures a new report, or shows a warning if a range cannot be read. getCsvExporter reuses the
 * ids that the current report found.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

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

public class ShipManifestTabController extends ReportsController {
  public ShipManifestTabController() {
    super("com.selsavio.plugins.modules.shipmanifestreport.ShipManifestTabController");
  }

  protected void doApply() {
    ShipManifestTabComposite tab = ((ShipManifestTabComposite) getView());
    ShipManifestReport report = new ShipManifestReport(tab.getOrderSetCombo().getSelectionIndex() == 2);
    // Index 1 and index 2 both include archived orders.
    report.setIncludeArchived(tab.getOrderSetCombo().getSelectionIndex() != 0);

    try {
      if (tab.getDateRangeCheck().getSelection())
        report.setDateRange(SGuiUtil.getDate(tab.getDateLower()), SGuiUtil.getDate(tab.getDateUpper()));
      if (tab.getOrderNumberRangeCheck().getSelection())
        report.setOrderRange(tab.getNumberRangeLower().getSelection(), tab.getNumberRangeUpper().getSelection());
    } catch (Exception e) {
      // Returning after the warning skips setReport, so an unreadable range leaves the current
      // report in place.
      MessageBox error = new MessageBox(MainFrame.getShell(), SWT.OK | SWT.ICON_WARNING);
      error.setText("Warning");
      error.setMessage("Invalid ship date or order number range!");
      error.open();
      return;
    }
    setReport(report);
  }

  protected boolean hasCsvExporter() {
    return true;
  }

  @Nullable
  protected CSVExporter getCsvExporter(String filename) throws ReportNoPagesException {
    ShipManifestReport report = (ShipManifestReport) getReport();
    // report.getOrders() holds ids only after the report's data source has been built; before that
    // it is null.
    return new ShipManifestReportCSVExporter(new File(filename), report.getOrders());
  }

  public ReportsTab _createView(Composite folder) {
    return new ShipManifestTabComposite(folder, SWT.NONE);
  }

}
