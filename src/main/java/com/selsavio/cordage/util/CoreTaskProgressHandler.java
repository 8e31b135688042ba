package com.selsavio.cordage.util;

import com.selsavio.cordage.base.ExceptionHandler;

/**
 * Runs one background task while showing its progress to the user.
 */
public interface CoreTaskProgressHandler {

	/** Runs the task, modal or not, with handler receiving the exception the task ends with, if any. */
	void executeTask(boolean modal, ExceptionHandler handler);
}
