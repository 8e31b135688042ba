/*
 * Applies a change to the buffered copy of the order found by its true id, while holding that
 * order's lock, and releases the lock in finally even when the lookup returns null.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderChange;
import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;

public class RateService {

	public static void applyOrderChange(@NotNull Order order, @NotNull OrderChange orderChange) {
		OrderBuffer b = OrderBuffer.getInstance();
		order = b.getAndLockOrder(order.getTrueIdLong());
		try {
			if (order != null) {
				orderChange.applyChange(order);
			}
		} finally {
			b.releaseOrderLock(order);
		}
	}
}
