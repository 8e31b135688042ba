/*
 * Holds the ODBC source factory for the whole process. setFactory stores it at startup, and
 * getFactory returns it or throws IllegalStateException if no factory has been set yet.
 */
package com.selsavio.cordage.odbc;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's ODBC source factory, set once at startup.
 */
public class OdbcSourceFactoryProvider
{
	@NotNull
	private static final OdbcSourceFactoryProvider instance = new OdbcSourceFactoryProvider();

	/**
	 * Volatile, so a factory set during startup is seen by readers on other threads.
	 */
	private volatile OdbcSourceFactory factory;

	@NotNull
	public static OdbcSourceFactoryProvider getInstance()
	{
		return instance;
	}

	public OdbcSourceFactory getFactory()
	{
		if (factory == null)
			throw new IllegalStateException("No ODBC source factory is set.");
		return factory;
	}

	public void setFactory(@NotNull OdbcSourceFactory factory)
	{
		this.factory = factory;
	}
}
