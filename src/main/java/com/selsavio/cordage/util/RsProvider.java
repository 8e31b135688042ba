/*
 * One shared holder of the CoreRs; getRs throws IllegalStateException until setRs has run, and
 * each later setRs replaces the value.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the application-wide state (imports, stores), set once at startup.
 */
public class RsProvider
{
	@NotNull
	private static final RsProvider instance = new RsProvider();

	/**
	 * Volatile, so a value set on one thread is seen by the others.
	 */
	private volatile CoreRs rs;

	@NotNull
	public static RsProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreRs getRs()
	{
		CoreRs value = rs;
		if (value == null)
			throw new IllegalStateException("CoreRs is not set yet.");
		return value;
	}

	public void setRs(@NotNull CoreRs rs)
	{
		this.rs = rs;
	}
}
