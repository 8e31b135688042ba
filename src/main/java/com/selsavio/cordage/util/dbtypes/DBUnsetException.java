package com.selsavio.cordage.util.dbtypes;

/**
 * Thrown when the value of an unset database value is read.
 */
public class DBUnsetException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so getters of unset values need no throws clause.
	 */
	public DBUnsetException() {
		super("The value is not set.");
	}

	public DBUnsetException(String message) {
		super(message);
	}
}
