/*
 * Wraps a plugin in an EndiciaPluginUI; the cast throws ClassCastException if the plugin is not an
 * EndiciaShipModule.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.plugins.DefaultPluginUIFactory;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.PluginUIManager;

import org.jetbrains.annotations.NotNull;

public class EndiciaPluginUIFactory extends DefaultPluginUIFactory {
	@NotNull
	public PluginUIManager makePluginUI(@NotNull Plugin plugin)
	{
		return new EndiciaPluginUI((EndiciaShipModule)plugin);
	}
}
