package com.selsavio.cordage.mapwizard;

/**
 * Thrown when a map can't be saved, for example because a map with its name already exists.
 */
public class RSMapSaveException extends Exception {
	/**
	 * Keeps the lower-level failure as the cause, so its stack trace is not lost.
	 */
	private static final long serialVersionUID = 1L;

	public RSMapSaveException(String message) {
		super(message);
	}

	public RSMapSaveException(String message, Throwable cause) {
		super(message, cause);
	}
}
