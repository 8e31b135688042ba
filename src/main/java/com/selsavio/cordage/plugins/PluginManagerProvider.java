package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's plugin manager, set when the program starts.
 */
public class PluginManagerProvider {

	@NotNull
	private static final PluginManagerProvider instance = new PluginManagerProvider();

	@Nullable
	private volatile CorePluginManager pluginManager;

	private PluginManagerProvider() {
	}

	@NotNull
	public static PluginManagerProvider getInstance() {
		return instance;
	}

	public void setPluginManager(@Nullable CorePluginManager pluginManager) {
		// Setting null makes getPluginManager throw again.
		this.pluginManager = pluginManager;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CorePluginManager getPluginManager() {
		// Read once so the null check and the return see the same value.
		CorePluginManager value = pluginManager;
		if (value == null) {
			throw new IllegalStateException("No pluginManager has been set.");
		}
		return value;
	}
}
