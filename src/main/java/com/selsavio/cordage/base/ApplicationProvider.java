/*
 * Holds one shared application for the whole process. setApplication must run before any
 * getApplication call, which otherwise throws IllegalStateException.
 */
package com.selsavio.cordage.base;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the running application, set once at startup.
 */
public class ApplicationProvider
{
	@NotNull
	private static final ApplicationProvider instance = new ApplicationProvider();

	/**
	 * volatile, so a value set on the startup thread is seen by other threads without locking; a
	 * later setApplication replaces it.
	 */
	private volatile CoreApplication application;

	@NotNull
	public static ApplicationProvider getInstance()
	{
		return instance;
	}

	public CoreApplication getApplication()
	{
		if (application == null)
			throw new IllegalStateException("The application is not set yet.");
		return application;
	}

	public void setApplication(@NotNull CoreApplication application)
	{
		this.application = application;
	}
}
