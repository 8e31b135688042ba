/*
 * Checked exception with no fields or message of its own.
 */
package com.selsavio.orders;

public class UnknownOrder extends Exception {
	
}
