/*
 * Pairs a check for unarchiving one order with its action, a bulk unarchive action and a
 * change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableUnarchive{


	

	public boolean canUnarchiveOrder();
	
	public void doUnarchiveOrder();
	
	public void doUnarchiveArchivedOrders();
	
	
	public final static String CanUnarchiveOrderDidChangeNotification="CanUnarchiveOrderDidChangeNotification";	

	
	
	
}
