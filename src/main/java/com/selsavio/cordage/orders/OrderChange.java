package com.selsavio.cordage.orders;

import org.jetbrains.annotations.NotNull;

/**
 * A change to an order that goes with choosing a rate or ship type, e.g. setting the ship via,
 * ship type and package type together.
 */
public interface OrderChange {
	/**
	 * Makes the change to the order; the caller holds the order's lock.
	 */
	void applyChange(@NotNull Order order);
}
