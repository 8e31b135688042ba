package com.selsavio.controllers;

/**
 * Implemented by a controller that can void the current order.
 */
public interface IEnableVoid {

	/**
	 * Return true if command can be executed.
	 */
	public boolean canVoidOrder();
	
	public void doVoidOrder();

	public final static String CanVoidOrderDidChangeNotification="CanVoidOrderDidChangeNotification";	
}
