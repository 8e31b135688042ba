/*
 * Process-wide holder of the BackgroundThread set at startup; getters reach it through
 * getInstance() and fail with IllegalStateException until it is set.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the user interface thread that tasks hand work to, set once at startup.
 */
public class BackgroundThreadProvider
{
	@NotNull
	private static final BackgroundThreadProvider instance = new BackgroundThreadProvider();

	/**
	 * Volatile, so a value set on one thread is seen by getters on others.
	 */
	private volatile BackgroundThread backgroundThread;

	@NotNull
	public static BackgroundThreadProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public BackgroundThread getBackgroundThread()
	{
		BackgroundThread value = backgroundThread;
		if (value == null)
			throw new IllegalStateException("BackgroundThread is not set yet.");
		return value;
	}

	public void setBackgroundThread(@NotNull BackgroundThread backgroundThread)
	{
		this.backgroundThread = backgroundThread;
	}
}
