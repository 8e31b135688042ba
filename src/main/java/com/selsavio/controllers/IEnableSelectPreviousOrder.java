/*
 * Pairs a check for selecting the previous order with its action and its change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableSelectPreviousOrder{

	public boolean canSelectPreviousOrder();

	public void doSelectPreviousOrder();
	
	public final static String CanSelectPreviousOrderDidChangeNotification="CanSelectPreviousOrderDidChangeNotification";	
}
