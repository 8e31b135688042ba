/*
 * Connects the packing slip settings tab to a PackingSlipReport. It reads the tab's combos, date
 * pickers and number fields when the user applies, sets the report's ranges and hands the report
 * on with setReport. Invalid ranges show a warning instead, and the templates folder is put on the
 * class path for the forms' scriptlets.
 */
package com.selsavio.plugins.modules.packingslipreport;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.ui.reports.ReportsController;
import com.selsavio.ui.reports.ReportsTab;
import com.selsavio.util.gui.SGuiUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

public class PackingSlipReportTabController extends ReportsController {

    public PackingSlipReportTabController() {
        super("com.selsavio.plugins.modules.carrierreport.CarrierReportTabController");
    }

    public PackingSlipReportTabController(String viewName) {
        super(viewName);
    }

    public ReportsTab _createView(Composite parent) {
        return new PackingSlipReportsTab(parent, SWT.NONE);
    }

    /**
     * Order set combo index 0 (all unarchived) excludes archived orders, index 1 (all) includes
     * them, and index 2 (selected) includes archived orders and limits the report to the
     * selection. The report type index is passed straight through as the form choice.
     */
    protected void doApply() {
        PackingSlipReportsTab tab = (PackingSlipReportsTab) getView();
        PackingSlipReport report = new PackingSlipReport(tab.getReportTypeCombo().getSelectionIndex(),
                tab.getOrderSetCombo().getSelectionIndex() != 0,
                tab.getOrderSetCombo().getSelectionIndex() == 2);
        try {
            if (tab.getDateRangeCheck().getSelection()) {
                report.setDateRange(SGuiUtil.getDate(tab.getDateLower()),
                        SGuiUtil.getDate(tab.getDateUpper()));
            }

            if (tab.getOrderNumberRangeCheck().getSelection()) {
                report.setOrderRange(getRangeLongValue(tab.getNumberRangeLower().getText()),
                        getRangeLongValue(tab.getNumberRangeUpper().getText()));
            }
        } catch (Exception e) {
            MessageBox error = new MessageBox(MainFrame.getShell(), SWT.ICON_WARNING | SWT.OK);
            error.setText("Warning");
            error.setMessage("Invalid ship date or order number range!");
            error.open();
            return;
        }
        setReport(report);
    }

    /**
     * Null or non-numeric text gives 0. For the upper field this means no upper bound; for example
     * an emptied upper field ("") gives 0.
     */
    private Long getRangeLongValue(String stringValue) {
        if (stringValue == null) {
            return 0L;
        }
        try {
            return new Long(stringValue);
        } catch (NumberFormatException nfe) {
        }
        return 0L;
    }

    /**
     * Pushes the same template folder that getReport passes as SUBREPORT_DIR.
     */
    protected boolean addScriptletsClassPath() {
        CoreApplication.pushClassPath(new File(PackingSlipReport.FORM_TEMPLATES_PACKING_SLIP).getAbsolutePath() + "/");
        return true;
    }

}
