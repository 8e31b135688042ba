package com.selsavio.cordage.orders;

/**
 * Thrown when order data read from a store, a file or the database is inconsistent.
 */
public class InvalidOrderData extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps only a message; no cause is attached.
	 */
	public InvalidOrderData(String message) {
		super(message);
	}
}
