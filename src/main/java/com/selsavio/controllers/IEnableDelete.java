package com.selsavio.controllers;

/**
 * Implemented by a controller that can delete the current order.
 */
public interface IEnableDelete {

	/**
	 * Return true if command can be executed.
	 */
	public boolean canDeleteOrder();
	
	public void doDeleteOrder();

	public final static String CanDeleteOrderDidChangeNotification="CanDeleteOrderDidChangeNotification";	
}
