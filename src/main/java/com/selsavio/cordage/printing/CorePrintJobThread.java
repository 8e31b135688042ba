package com.selsavio.cordage.printing;

/**
 * A thread that prints the forms of a set of orders; the host program gives the implementation
 * through its PrintJobThreadFactory.
 */
public abstract class CorePrintJobThread extends Thread {

	protected CorePrintJobThread() {
		// Named so print threads can be told apart in thread listings.
		super("Print Job");
	}
}
