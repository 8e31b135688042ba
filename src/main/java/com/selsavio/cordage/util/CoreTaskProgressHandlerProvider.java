package com.selsavio.cordage.util;

import com.selsavio.cordage.base.BackgroundTask;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the progress handlers that run background tasks.
 */
public abstract class CoreTaskProgressHandlerProvider {

	/**
	 * The handler that runs task; modality and exception handling are chosen at executeTask.
	 */
	public abstract CoreTaskProgressHandler makeTaskProgressHandler(@NotNull BackgroundTask task);
}
