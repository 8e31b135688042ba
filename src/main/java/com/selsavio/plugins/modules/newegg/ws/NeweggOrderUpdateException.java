package com.selsavio.plugins.modules.newegg.ws;

/**
 * An order cannot be reported to Newegg as shipped, e.g. because it has no tracking number.
 */
public class NeweggOrderUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, since no other exception lies behind it.
	 */
	public NeweggOrderUpdateException(String message) {
		super(message);
	}
}
