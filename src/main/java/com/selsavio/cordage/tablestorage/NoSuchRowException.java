package com.selsavio.cordage.tablestorage;

/**
 * Thrown when a row past the end of a table source is asked for.
 */
public class NoSuchRowException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Raised by TableSource.getValue when the table has no row at the index asked for.
	 */
	public NoSuchRowException(String message) {
		super(message);
	}
}
