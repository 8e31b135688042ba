package com.selsavio.upsonline;

import com.selsavio.cordage.plugins.DefaultPluginUIFactory;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.PluginUIManager;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the plugin user interface of the UPS module; the plugin must be a UPSOnlineShipModule.
 */
public class UPSPluginUIFactory extends DefaultPluginUIFactory {

	@NotNull
	@Override
	public PluginUIManager makePluginUI(@NotNull Plugin plugin) {
		// The cast throws ClassCastException for any other plugin, so this factory must only be
		// given the UPS module.
		return new UPSOnlineShipModulePluginUI((UPSOnlineShipModule) plugin);
	}
}
