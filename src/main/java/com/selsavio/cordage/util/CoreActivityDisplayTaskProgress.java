package com.selsavio.cordage.util;

import com.selsavio.cordage.base.BackgroundTask;

/**
 * Runs background tasks while showing them in the activity display.
 */
public abstract class CoreActivityDisplayTaskProgress {

	/** Starts task and shows it as a running activity until it is done. */
	public abstract void executeTask(BackgroundTask task) throws Exception;
}
