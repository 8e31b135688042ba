package com.selsavio.cordage.orders;

/**
 * Thrown when a module can't get at the orders of the program.
 */
public class AccessException extends Exception {
	/**
	 * Carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;
}
