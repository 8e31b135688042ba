/*
 * Registers the packing slip report as a report plugin with its UI and tab controller.
 */
package com.selsavio.plugins.modules.packingslipreport;

import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.reports.ReportPlugin;

import org.jetbrains.annotations.NotNull;

public class PackingSlipReportPlugin extends ReportPlugin {

    public PackingSlipReportPlugin() {
    }

    /**
     * The UI and controller are assigned before delegating to super.initialize(), whose result is
     * returned.
     */
    @Override
    public boolean initialize() {
        pluginUI = new PluginUI(this);
        controller = new PackingSlipReportTabController();
        return super.initialize();
    }

    @NotNull
    public String getName() {
        return "Packing Slip Report";
    }

    public String getDescription() {
        return "Generates a Packing Slip.";
    }

    public String getDebugName() {
        return "Packing Slip Report Plugin V1";
    }
}
