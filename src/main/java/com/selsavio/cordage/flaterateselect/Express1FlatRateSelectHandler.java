package com.selsavio.cordage.flaterateselect;

/**
 * Tells the user, from any thread, that Flat Rate Select needs an Express 1 account.
 */
public interface Express1FlatRateSelectHandler {

	/**
	 * Shows the notice over the program's main window.
	 */
	void openInMainShell();
}
