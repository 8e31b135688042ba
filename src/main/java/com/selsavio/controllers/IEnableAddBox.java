/*
 * Pairs a check for adding a box with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableAddBox{


	public boolean canAddBox();

	public void doAddBox();
	
	public final static String CanAddBoxDidChangeNotification="CanAddBoxDidChangeNotification";	
}
