/*
 * Builds a new OrderReport from the tab's settings on each apply and exports the last built
 * report's order ids to CSV. Invalid settings show a warning and leave the previous report in
 * place.
 */
package com.selsavio.plugins.modules.orderreport;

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

public class OrderTabController extends ReportsController {
	public OrderTabController() {
		super("com.selsavio.plugins.modules.orderreport.OrderReportTabController");
	}

	@Override
	protected void doApply() {
		OrderTabComposite tab = (OrderTabComposite) getView();
		// Index 2 is Selected Orders. Only index 0 excludes archived orders, so both other choices
		// include them.
		OrderReport report = new OrderReport(tab.getOrderSetCombo().getSelectionIndex() == 2);
        report.setIncludeArchived(tab.getOrderSetCombo().getSelectionIndex() != 0);
		try {
			if(tab.getDateRangeCheck().getSelection()) {
				// Only checked ranges are applied; an unchecked range leaves that field
				// unfiltered.
				report.setDateRange( SGuiUtil.getDate(tab.getDateLower()), SGuiUtil.getDate(tab.getDateUpper()));
			}
			if(tab.getOrderNumberRangeCheck().getSelection()) {
				report.setOrderRange( tab.getNumberRangeLower().getSelection(), tab.getNumberRangeUpper().getSelection() );
			}
		} catch (Exception e) {
			MessageBox e1 = new MessageBox(MainFrame.getShell(), 
					SWT.ICON_WARNING | SWT.OK );
			e1.setText("Warning");
			e1.setMessage("Invalid ship date or order number range!");
			e1.open();
			return;
		}

		setReport(report);
	}

	@Override
	protected boolean hasCsvExporter() {
		return true;
	}

	@Nullable
	@Override
	protected CSVExporter getCsvExporter(String filename) throws ReportNoPagesException {
		OrderReport report = (OrderReport) getReport();
		// Uses the ids from the report's most recent getDataSource run.
		return new OrderReportCSVExporter(new File(filename), report.getOrders());
	}


	@Override
	public ReportsTab _createView(Composite folder) {
		return new OrderTabComposite(folder, SWT.NONE);
	}
}
