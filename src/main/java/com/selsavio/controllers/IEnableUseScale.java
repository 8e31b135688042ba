/*
 * Pairs a check for using the scale with its action and change-notification name.
 */
package com.selsavio.controllers;

public interface IEnableUseScale{


	public boolean canUseScale();

	public void doUseScale();
	
	public final static String CanUseScaleDidChangeNotification="CanUseScaleDidChangeNotification";	
	
}
