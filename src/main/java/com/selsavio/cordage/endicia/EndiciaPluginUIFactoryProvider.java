/*
 * Holds, for the whole process, the factory for the Endicia plugin user interface.
 * EndiciaShipModule.initialize reads it to make its pluginUI, so the factory must be set before
 * any module initializes.
 */
package com.selsavio.cordage.endicia;

import com.selsavio.cordage.plugins.DefaultPluginUIFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of the Endicia plugin user interface that the application sets at start.
 */
public class EndiciaPluginUIFactoryProvider {

	@NotNull
	private static final EndiciaPluginUIFactoryProvider instance = new EndiciaPluginUIFactoryProvider();

	private DefaultPluginUIFactory pluginUIFactory;

	@NotNull
	public static EndiciaPluginUIFactoryProvider getInstance() {
		return instance;
	}

	@NotNull
	public DefaultPluginUIFactory getPluginUIFactory() {
		// When no factory is set, this throws and the module's initialize stops before it calls
		// super.initialize.
		if (pluginUIFactory == null) {
			throw new IllegalStateException("No factory of the Endicia plugin user interface set.");
		}
		return pluginUIFactory;
	}

	public void setPluginUIFactory(DefaultPluginUIFactory pluginUIFactory) {
		this.pluginUIFactory = pluginUIFactory;
	}
}
