package com.selsavio.cordage.plugins.automation;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when an automation's settings can't be saved or its work can't be done.
 */
public class AutomationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message may be null.
	 */
	public AutomationException(@Nullable String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying failure for getCause and the log.
	 */
	public AutomationException(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
