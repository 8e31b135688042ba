package com.selsavio.cordage.base;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the exception that a task ended with.
 */
public interface ExceptionHandler
{
	/**
	 * Called on the thread that ran the task, which for a started BackgroundTask is its own
	 * background thread.
	 */
	public void handleException(@NotNull Throwable exception);
}
