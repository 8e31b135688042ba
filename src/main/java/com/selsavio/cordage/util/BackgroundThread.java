package com.selsavio.cordage.util;

/**
 * The thread that owns the user interface, to which background work hands what must run there.
 */
public interface BackgroundThread {

	/** Runs runnable on this thread and waits until it has run. */
	void syncTaskExec(Runnable runnable);
}
