/*
 * Pairs a check for removing a box with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableIdentifyAndRemoveBox{


	public boolean canRemoveBox();

	public void doRemoveBox();
	
	
	public final static String CanRemoveBoxDidChangeNotification="CanRemoveBoxDidChangeNotification";	
	
	
	
}
