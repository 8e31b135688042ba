/*
 * Pairs a check for printing with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnablePrint{

	public boolean canPrint();
	
	public void doPrint();
	
	public final static String CanPrintDidChangeNotification="CanPrintDidChangeNotification";	
	
}
