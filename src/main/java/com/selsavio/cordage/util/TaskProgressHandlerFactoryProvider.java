/*
 * One shared holder of the CoreTaskProgressHandlerProvider, created when the class loads;
 * getTaskProgressHandlerFactory throws IllegalStateException until setTaskProgressHandlerFactory
 * has stored one.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of task progress handlers, set once at startup.
 */
public class TaskProgressHandlerFactoryProvider
{
	@NotNull
	private static final TaskProgressHandlerFactoryProvider instance = new TaskProgressHandlerFactoryProvider();

	/**
	 * Volatile, so a value set on one thread is visible to getters on any other.
	 */
	private volatile CoreTaskProgressHandlerProvider taskProgressHandlerFactory;

	@NotNull
	public static TaskProgressHandlerFactoryProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreTaskProgressHandlerProvider getTaskProgressHandlerFactory()
	{
		// One read only, so a set from another thread between the check and the return can't
		// change what is returned.
		CoreTaskProgressHandlerProvider value = taskProgressHandlerFactory;
		if (value == null)
			throw new IllegalStateException("CoreTaskProgressHandlerProvider is not set yet.");
		return value;
	}

	public void setTaskProgressHandlerFactory(@NotNull CoreTaskProgressHandlerProvider taskProgressHandlerFactory)
	{
		this.taskProgressHandlerFactory = taskProgressHandlerFactory;
	}
}
