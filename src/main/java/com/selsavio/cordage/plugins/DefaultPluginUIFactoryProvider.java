package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that makes the user interface of plugins that set none, set when the program starts.
 */
public class DefaultPluginUIFactoryProvider {

	@NotNull
	private static final DefaultPluginUIFactoryProvider instance = new DefaultPluginUIFactoryProvider();

	@Nullable
	private volatile DefaultPluginUIFactory pluginUIFactory;

	private DefaultPluginUIFactoryProvider() {
	}

	@NotNull
	public static DefaultPluginUIFactoryProvider getInstance() {
		return instance;
	}

	public void setShippingModuleUIFactory(@Nullable DefaultPluginUIFactory pluginUIFactory) {
		// Volatile so a factory set at startup is seen on other threads; null clears it.
		this.pluginUIFactory = pluginUIFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public DefaultPluginUIFactory getPluginUIFactory() {
		// Read once so the null check and the return see the same value.
		DefaultPluginUIFactory value = pluginUIFactory;
		if (value == null) {
			throw new IllegalStateException("No pluginUIFactory has been set.");
		}
		return value;
	}
}
