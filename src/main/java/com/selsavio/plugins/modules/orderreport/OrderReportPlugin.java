/*
 * Registers the order report as a plugin, creating its UI wrapper and tab controller before
 * handing on to ReportPlugin.initialize.
 */
package com.selsavio.plugins.modules.orderreport;

import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.reports.ReportPlugin;

import org.jetbrains.annotations.NotNull;

public class OrderReportPlugin extends ReportPlugin {
	@Override
	public boolean initialize() {
		// Both fields are set before super.initialize runs.
		pluginUI = new PluginUI(this);
		controller = new OrderTabController();
		return super.initialize();
	}

	
	@NotNull
	@Override
	public String getName() {
		return "Order Report";
	}

	@Override
	public String getDescription() {
		return "Generates an order report.";
	}

	@Override
	public String getDebugName() {
		return "Order Report Plugin V1";
	}
}
