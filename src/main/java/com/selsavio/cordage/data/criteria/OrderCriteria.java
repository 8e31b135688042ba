package com.selsavio.cordage.data.criteria;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;

/**
 * A condition an imported order must satisfy to be imported.
 */
public interface OrderCriteria {

	/**
	 * @param order an order read by an importer
	 * @return true if the order is to be imported
	 */
	boolean matches(@NotNull Order order);
}
