/*
 * Connects the carrier report tab to report building and CSV export. doApply reads the tab's
 * widgets into a new CarrierReport and passes it to setReport, and _createView creates the tab
 * itself. getCsvExporter builds an exporter from the current report's order ids, so export has
 * rows only after a report has been set and has run its search.
 */
package com.selsavio.plugins.modules.carrierreport;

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
import org.jetbrains.annotations.NotNull;

public class CarrierReportTabController extends ReportsController {
	/**
	 * set to carrier report class name for factory
	 */
	public CarrierReportTabController() {
		// The fully qualified name of this controller class is passed to the base constructor.
		super("com.selsavio.plugins.modules.carrierreport.CarrierReportTabController");
	}

	/**
	 * builds the report from the tab's settings
	 */
	protected void doApply() {
		CarrierReportTabComposite tab = (CarrierReportTabComposite)getView();
		CarrierReport report = new CarrierReport( 
				tab.getReportTypeCombo().getSelectionIndex(),
				tab.getIncludeArchivedOrdersCheck().getSelection(),
				tab.getGroupByCarrierCheck().getSelection());

		try {
			// Each filter is applied only when its check box is ticked; otherwise the search
			// covers all shipped orders, subject to the archive setting.
			if (tab.getDateRangeCheck().getSelection()) {
				report.setDateRange(
						SGuiUtil.getDate(tab.getDateLower()), 
						SGuiUtil.getDate(tab.getDateUpper()));
			}
			if (tab.getOrderNumberRangeCheck().getSelection()) {
				report.setOrderRange(
						tab.getNumberRangeLower().getSelection(),
						tab.getNumberRangeUpper().getSelection());
			}
		} catch (Exception e) {
			// Any error while setting the ranges shows a warning and returns before setReport, so
			// no new report is set.
			MessageBox error = new MessageBox(MainFrame.getShell(), SWT.OK | SWT.ICON_WARNING);
			error.setText("Warning");
			error.setMessage("Invalid ship date or order number range!");
			error.open();
			return;
		}

		setReport(report);
	}

	@NotNull
	public ReportsTab _createView(Composite folder) {
		return new CarrierReportTabComposite(folder, SWT.NONE);
	}

	protected CSVExporter getCsvExporter(String filename) throws ReportNoPagesException {
		CarrierReport report = (CarrierReport)getReport();
		// The ids come from the report's most recent search; before any search the list is empty.
		return(new CarrierReportCSVExporter(new File(filename), report.getOrders()));
	}

	protected boolean hasCsvExporter() {
		return true;
	}
}
