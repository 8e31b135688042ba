/*
 * Process-wide holder of the one CoreActivityDisplayTaskProgress: startup code sets it, later code
 * reaches it through getInstance(), and asking before it is set throws IllegalStateException.
 */
package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the runner that shows background tasks in the activity display, set once at startup.
 */
public class ActivityDisplayTaskProgressProvider
{
	@NotNull
	private static final ActivityDisplayTaskProgressProvider instance = new ActivityDisplayTaskProgressProvider();

	/**
	 * Volatile, so a value set at startup on one thread is seen by getters on others.
	 */
	private volatile CoreActivityDisplayTaskProgress activityDisplayTaskProgress;

	@NotNull
	public static ActivityDisplayTaskProgressProvider getInstance()
	{
		return instance;
	}

	@NotNull
	public CoreActivityDisplayTaskProgress getActivityDisplayTaskProgress()
	{
		// Read once into a local so the null check and the return see the same value.
		CoreActivityDisplayTaskProgress value = activityDisplayTaskProgress;
		if (value == null)
			throw new IllegalStateException("CoreActivityDisplayTaskProgress is not set yet.");
		return value;
	}

	public void setActivityDisplayTaskProgress(@NotNull CoreActivityDisplayTaskProgress activityDisplayTaskProgress)
	{
		this.activityDisplayTaskProgress = activityDisplayTaskProgress;
	}
}
