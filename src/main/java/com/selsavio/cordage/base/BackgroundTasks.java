/*
 * Keeps two lifetime tallies that only ever grow. Their difference is the number of tasks started
 * but not yet finished.
 */
package com.selsavio.cordage.base;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the background tasks started and finished since the program started.
 */
public class BackgroundTasks
{
	@NotNull
	private static final BackgroundTasks instance = new BackgroundTasks();

	/**
	 * AtomicLong lets many task threads count at the same moment without a lock or lost
	 * increments.
	 */
	private final AtomicLong tasksStarted = new AtomicLong();
	private final AtomicLong tasksFinished = new AtomicLong();

	@NotNull
	public static BackgroundTasks getInstance()
	{
		return instance;
	}

	public long getTasksStarted()
	{
		return tasksStarted.get();
	}

	public long getTasksFinished()
	{
		return tasksFinished.get();
	}

	/**
	 * Package-private, so only classes in this package can advance the counters.
	 */
	void taskStarted()
	{
		tasksStarted.incrementAndGet();
	}

	void taskFinished()
	{
		tasksFinished.incrementAndGet();
	}
}
