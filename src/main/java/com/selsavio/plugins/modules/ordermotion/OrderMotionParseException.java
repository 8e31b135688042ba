/*
 * Checked exception that carries only a message.
 */
package com.selsavio.plugins.modules.ordermotion;

public class OrderMotionParseException extends Exception {
	public OrderMotionParseException(String msg) {
		super(msg);
	}
}
