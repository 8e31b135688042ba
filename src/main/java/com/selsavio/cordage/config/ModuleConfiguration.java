package com.selsavio.cordage.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One stored configuration of a module (for example one account), a set of named text values.
 */
public abstract class ModuleConfiguration
{
	/**
	 * The value stored under the name, or null.
	 */
	@Nullable
	public abstract String get(@NotNull String name);

	/**
	 * Stores the value under the name; null removes it.
	 */
	public abstract void put(@NotNull String name, @Nullable String value);

	/**
	 * The same as put; null removes the value.
	 */
	public void setValue(@NotNull String name, @Nullable String value)
	{
		put(name, value);
	}
}
