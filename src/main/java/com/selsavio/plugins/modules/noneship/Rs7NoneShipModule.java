/*
 * Sets up the plugin UI and no-shipping UI provider before running NoneShipModule's own
 * initialization.
 */
package com.selsavio.plugins.modules.noneship;

import com.selsavio.cordage.noneship.NoneShipModule;
import com.selsavio.plugins.PluginUI;

public class Rs7NoneShipModule extends NoneShipModule {

	@Override
	public boolean initialize() {
		this.pluginUI = new PluginUI(this);
		this.shippingModuleUIProvider = new NoneShipModuleUIProvider();
		// Both fields are assigned before this call, and its result is returned unchanged.
		return super.initialize();
	}
	
}
