package com.selsavio.email;

/**
 Capable of listening for changes to an object that's being observed.
 */
public interface SChangeListener {
	/**
	 Called when the observed subject changes its state.

	 @param source
	 	An `Object` representing the changed subject. This could be a `TableModel` for example.
	 */
	void stateChanged(Object source);
}
