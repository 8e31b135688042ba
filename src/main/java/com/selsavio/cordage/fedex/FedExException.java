package com.selsavio.cordage.fedex;

/**
 * An error reported by the FedEx web services, or a failure to reach them.
 */
public class FedExException extends Exception {
	/**
	 * Checked, so callers must handle a FedEx failure or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public FedExException(String message) {
		super(message);
	}

	public FedExException(String message, Throwable cause) {
		super(message, cause);
	}
}
