package com.selsavio.cordage.orders;

/**
 * Thrown when imported order data can't be parsed.
 */
public class ParseError extends Exception {
	/**
	 * Exceptions are Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public ParseError(String message) {
		super(message);
	}
}
