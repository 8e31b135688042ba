package com.selsavio.cordage.orders;

/**
 * Whether a value of an order is fine or has to be corrected before the order can ship.
 */
public enum OrderDataStatus {
	/**
	 * Needs no correction; the order may ship as far as this value goes.
	 */
	NORMAL,
	ERRONEOUS
}
