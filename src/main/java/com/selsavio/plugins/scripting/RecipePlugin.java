/*
 * Registers the recipe feature as a plugin with a debug name; initialize and deinitialize only
 * defer to the base Plugin.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.cordage.plugins.Plugin;

import org.jetbrains.annotations.NotNull;

public class RecipePlugin extends Plugin {

	@Override
	public @NotNull String getDebugName() {
		return "Recipe Plugin";
	}
	
	@Override
	public boolean initialize() {
		return super.initialize();
	}

	@Override
	public void deinitialize() {
		super.deinitialize();
	}
}
