/*
 * Base for plugins that supply reports: by default each asks for a tab at location 1, and its
 * controller stays null unless a subclass sets it.
 */
package com.selsavio.plugins.reports;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.ui.reports.ReportsController;

public abstract class ReportPlugin extends Plugin {
    protected ReportsController controller;
    
    public ReportPlugin() {
        //nothing
    }
    
    public boolean hasTab() {
        return true;
    }
    
    public int getTabLocation() {
        return 1;
    }
    
    public ReportsController getReportController() {
        return controller;
    }
}
