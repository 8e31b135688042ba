package com.selsavio.cordage.stamps;

/**
 * An error reported by the Stamps.com web service, or a failure to reach it.
 */
public class StampsException extends Exception {
	/**
	 * A fixed id keeps serialized exceptions readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public StampsException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause, for failures to reach the service.
	 */
	public StampsException(String message, Throwable cause) {
		super(message, cause);
	}
}
