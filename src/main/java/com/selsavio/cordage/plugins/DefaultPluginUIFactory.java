package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the user interface of a plugin that sets none; the host program gives the implementation.
 */
public abstract class DefaultPluginUIFactory {

	/**
	 * Must return a UI for any plugin it is given; never null.
	 */
	@NotNull
	public abstract PluginUIManager makePluginUI(@NotNull Plugin plugin);
}
