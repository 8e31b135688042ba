/*
 * Registers the pick report as a plugin with its name and descriptions. initialize() creates the
 * plugin UI and a PickReportTabController before super.initialize() runs, and returns that call's
 * result.
 */
package com.selsavio.plugins.modules.pickreport;

import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.reports.ReportPlugin;

import org.jetbrains.annotations.NotNull;

public class PickReportPlugin
  extends ReportPlugin
{
  public boolean initialize()
  {
    pluginUI = new PluginUI(this);
    controller = new PickReportTabController();
    
    return super.initialize();
  }
  
  public @NotNull String getName()
  {
    return "Pick Report";
  }

  public String getDescription()
  {
    return "Generates a report on items that need to be picked.";
  }

  public String getDebugName()
  {
    return "Pick Report Plugin V1";
  }
}
