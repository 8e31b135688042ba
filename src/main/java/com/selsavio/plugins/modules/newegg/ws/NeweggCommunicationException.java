package com.selsavio.plugins.modules.newegg.ws;

/**
 * Newegg could not be reached, or answered with something that is not a reply of its API.
 */
public class NeweggCommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public NeweggCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
