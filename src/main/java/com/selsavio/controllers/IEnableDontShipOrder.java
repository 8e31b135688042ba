/*
 * Pairs a check for not shipping an order with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableDontShipOrder{

	public boolean canDontShipOrder();

	public void doDontShipOrder();
	
	public final static String CanDontShipOrderDidChangeNotification="CanDontShipOrderDidChangeNotification";	
}
