package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.plugins.DefaultPluginUIFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the UPS module's plugin UI, set when the program starts.
 */
public class UPSPluginUIFactoryProvider {

	@NotNull
	private static final UPSPluginUIFactoryProvider instance = new UPSPluginUIFactoryProvider();

	@Nullable
	private volatile DefaultPluginUIFactory pluginUIFactory;

	private UPSPluginUIFactoryProvider() {
	}

	@NotNull
	public static UPSPluginUIFactoryProvider getInstance() {
		return instance;
	}

	/**
	 * Passing null clears the factory; getPluginUIFactory then throws until one is set again.
	 */
	public void setPluginUIFactory(@Nullable DefaultPluginUIFactory pluginUIFactory) {
		this.pluginUIFactory = pluginUIFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public DefaultPluginUIFactory getPluginUIFactory() {
		// Reads the volatile field once, so the null check and the return see the same value even
		// if another thread sets or clears it in between.
		DefaultPluginUIFactory value = pluginUIFactory;
		if (value == null) {
			throw new IllegalStateException("No pluginUIFactory has been set.");
		}
		return value;
	}
}
