/*
 * Pairs a check for shipping an order with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableShipOrder{

	public boolean canShipOrder();

	public void doShipOrder();
	
	public final static String CanShipOrderDidChangeNotification="CanShipOrderDidChangeNotification";	
}
