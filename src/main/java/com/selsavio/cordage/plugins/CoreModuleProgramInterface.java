package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.AccessException;

import org.jetbrains.annotations.NotNull;

/**
 * What modules may ask of the host program: the orders selected or known, running work once the
 * program has started, and selecting orders in its window.
 */
public abstract class CoreModuleProgramInterface {

	/**
	 * The true ids of the orders selected in the program.
	 */
	@NotNull
	public abstract long[] getSelectedOrders() throws AccessException;

	/**
	 * The true ids of all orders.
	 */
	@NotNull
	public abstract long[] getAllOrders() throws AccessException;

	/**
	 * The true ids of all shipped orders.
	 */
	@NotNull
	public abstract long[] getAllShippedOrders() throws AccessException;

	/**
	 * Runs the event once the program has started (at once if it already has).
	 */
	public abstract void addStartupEvent(@NotNull Runnable event);

	/**
	 * Counterpart of addStartupEvent, for an event given to it earlier.
	 */
	public abstract void removeStartupEvent(Runnable event);

	/**
	 * Selects the orders with the given true ids in the program's window.
	 */
	public abstract void selectOrders(@NotNull long[] selections);
}
