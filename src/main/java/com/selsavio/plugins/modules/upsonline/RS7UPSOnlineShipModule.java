/*
 * Adapts the UPS online ship module: after the inherited setup, it installs a plugin UI and UI
 * provider bound to this module, and hands out a fresh high-value report relocation task on each
 * call.
 */
package com.selsavio.plugins.modules.upsonline;

import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.upsonline.UPSHighValueReportFieldsRelocationTask;
import com.selsavio.upsonline.UPSOnlineShipModulePluginUI;
import com.selsavio.upsonline.UPSOnlineShipModuleUIProvider;

import org.jetbrains.annotations.NotNull;

public class RS7UPSOnlineShipModule extends UPSOnlineShipModule {

    @Override
    public boolean initialize() {
        // Runs first so the two assignments below come after it.
        super.initialize();
        pluginUI = new UPSOnlineShipModulePluginUI(this);
        shippingModuleUIProvider = new UPSOnlineShipModuleUIProvider(this);
        return true;
    }

    @Override
    public @NotNull UPSHighValueReportFieldsRelocationTask getUPSHighValueReportFieldsRelocationTask() {
        // Each call builds a new task.
        return new UPSHighValueReportFieldsRelocationTask();
    }
}
