package com.selsavio.cordage.util;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Accounts;

import org.jetbrains.annotations.NotNull;

/**
 * Application-wide state that the core needs: the accounts of the shipping modules, and the store
 * accounts orders are imported from.
 */
public abstract class CoreRs {

	/** The accounts of the installed shipping modules. */
	@NotNull
	public final Accounts accounts = new Accounts();

	/** The accounts of the stores orders come from. */
	@NotNull
	public final Accounts stores;

	/**
	 * stores is kept as given, while accounts starts empty for each instance.
	 */
	protected CoreRs(@NotNull Accounts stores) {
		this.stores = stores;
	}

	/** The name of the store an order comes from: here the order's source, e.g. "Amazon". */
	@NotNull
	public String getStoreNameOfOrder(@NotNull Order order) {
		// An order without a source throws NullPointerException here.
		return order.getSource().toString();
	}
}
