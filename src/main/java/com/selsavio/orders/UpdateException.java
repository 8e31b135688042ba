package com.selsavio.orders;

/**
 * Thrown by an update task when it cannot carry out its update.
 */
public class UpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public UpdateException(String message) {
		super(message);
	}
}
