/*
 * Checked exception that carries only an encoding failure message.
 */
package com.selsavio.plugins.modules.shopsite.ws;

public class EncodingException extends Exception {
	public EncodingException(String message) {
		super(message);
	}
}
