/*
 * Registers the carrier report. initialize creates the plugin UI and the tab controller before
 * handing over to the base class and returning its result; the other methods return fixed name,
 * description and debug strings.
 */
package com.selsavio.plugins.modules.carrierreport;

import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.reports.ReportPlugin;

import org.jetbrains.annotations.NotNull;

public class CarrierReportPlugin extends ReportPlugin {
	@Override
	public boolean initialize() {
		pluginUI = new PluginUI(this);
		controller = new CarrierReportTabController();
		return super.initialize();
	}

	@NotNull
	public String getName() {
		return "Carrier Report";
	}
	
	/**
	 * return descriptive string
	 * @return
	 */
	public String getDescription() {
		return ("Generates a report on carriers employed.");
	}
	
	/**
	 * return debug name
	 * @return
	 */
	public String getDebugName() {
		return ("Carrier Report Plugin V1");
	}
}
