/*
 * Registers the ship manifest report as a plugin. initialize creates its UI and
 * ShipManifestTabController before running the parent's initialization, and the getters return
 * fixed display, description and debug names.
 */
package com.selsavio.plugins.modules.shipmanifestreport;

import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.reports.ReportPlugin;

import org.jetbrains.annotations.NotNull;

public class ShipManifestReportPlugin extends ReportPlugin {
  @Override
  public boolean initialize() {
    pluginUI = new PluginUI(this);
    controller = new ShipManifestTabController();
    return super.initialize();
  }

  @NotNull
  public String getName() {
    return "Ship Manifest Report";
  }

  public String getDescription() {
    return "Generates a ship manifest report.";
  }

  public String getDebugName() {
    return "Ship Manifest Report Plugin V1";
  }
}
