package com.selsavio.controllers;

/**
 * Implemented by a controller that can archive orders, one at a time or all shipped ones.
 */
public interface IEnableArchive{

	/**
	 * Return true if command can be executed.
	 */
	public boolean canArchiveOrder();
	
	public void doArchiveOrder();
	
	public void doArchiveShippedOrders();

	public final static String CanArchiveOrderDidChangeNotification="CanArchiveOrderDidChangeNotification";	
}
