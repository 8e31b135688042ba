package com.selsavio.cordage.model;

import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.OrdersExist;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes orders in the database.
 */
public interface OrderPeerInterface {
	/**
	 * Saves the order without telling anyone.
	 *
	 * @return the order's trueid
	 * @throws OrdersExist if another order has the same id or unique id
	 */
	long saveOrderSilently(@NotNull Connection c, @NotNull Order order) throws OrdersExist;

	/**
	 * Tells everyone listening that the order was saved.
	 */
	void notifyDidSaveOrder(@NotNull Order order);

	/**
	 * The order with the unique id, or null.
	 */
	@Nullable
	Order lookupByUniqueId(@NotNull String uniqueId);

	void lockSoft(@NotNull Order order);

	void archive(@NotNull Order order);

	void putOnHold(@NotNull Order order);
}
