package com.selsavio.upsonline;

import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.plugins.PluginUI;

import org.jetbrains.annotations.NotNull;

/**
 * The plugin user interface of the UPS module; it has no menu or tab of its own, its settings
 * are reached through the accounts view.
 */
public class UPSOnlineShipModulePluginUI extends PluginUI {

	/**
	 * Adds nothing to PluginUI. UPSPluginUIFactory passes the plugin already cast to
	 * UPSOnlineShipModule.
	 */
	public UPSOnlineShipModulePluginUI(@NotNull UPSOnlineShipModule plugin) {
		super(plugin);
	}
}
