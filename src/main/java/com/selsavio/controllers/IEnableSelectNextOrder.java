/*
 * Pairs a check for selecting the next order with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableSelectNextOrder{

	public boolean canSelectNextOrder();

	public void doSelectNextOrder();
	
	public final static String CanSelectNextOrderDidChangeNotification="CanSelectNextOrderDidChangeNotification";	
}
