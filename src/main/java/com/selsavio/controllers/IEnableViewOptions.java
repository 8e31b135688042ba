/*
 * Pairs a check for showing view options with the action that shows them.
 */
package com.selsavio.controllers;

public interface IEnableViewOptions {
	
	public boolean canShowViewOptions();

	public void doShowViewOptions();
	
}
