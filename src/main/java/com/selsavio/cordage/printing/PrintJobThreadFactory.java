package com.selsavio.cordage.printing;

/**
 * Makes the threads that print sets of orders.
 */
public abstract class PrintJobThreadFactory {

	/**
	 * A thread, not yet started, that prints the orders with the given true ids.
	 */
	public abstract CorePrintJobThread makePrintJobThread(long[] printSet);
}
