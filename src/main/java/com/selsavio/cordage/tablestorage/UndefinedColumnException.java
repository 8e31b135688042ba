package com.selsavio.cordage.tablestorage;

/**
 * Thrown when a column that a table source doesn't have is asked for.
 */
public class UndefinedColumnException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Raised by TableSource.getValue for a column name the table does not have.
	 */
	public UndefinedColumnException(String message) {
		super(message);
	}
}
