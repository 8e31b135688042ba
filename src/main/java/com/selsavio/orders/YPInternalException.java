/*
 * Checked exception whose only state is the message passed to the constructor.
 */
package com.selsavio.orders;

public class YPInternalException extends Exception {
	public YPInternalException(String msg) {
		super(msg);
	}
}
