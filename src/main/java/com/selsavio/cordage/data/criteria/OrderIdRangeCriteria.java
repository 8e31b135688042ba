package com.selsavio.cordage.data.criteria;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches the orders whose ID lies between two IDs, both included. IDs are compared as numbers when
 * the bounds and the ID are all numbers, else as text.
 */
public class OrderIdRangeCriteria implements OrderCriteria {

	@NotNull
	private final String startId;

	@NotNull
	private final String endId;

	public OrderIdRangeCriteria(@NotNull String startId, @NotNull String endId) {
		this.startId = startId.trim();
		this.endId = endId.trim();
	}

	@NotNull
	public String getStartId() {
		return startId;
	}

	@NotNull
	public String getEndId() {
		return endId;
	}

	@Override
	public boolean matches(@NotNull Order order) {
		String id = order.getId();
		if (id == null) {
			return false;
		}
		id = id.trim();
		Long start = toNumber(startId);
		Long end = toNumber(endId);
		Long value = toNumber(id);
		// Numbers are compared only if both bounds and the ID all parse as a long. Otherwise the
		// comparison is by text: with bounds "5" and "20", "12" matches, but "12a" does not,
		// because "5" sorts after "12a".
		if (start != null && end != null && value != null) {
			return start <= value && value <= end;
		}
		return startId.compareTo(id) <= 0 && id.compareTo(endId) <= 0;
	}

	@Nullable
	private static Long toNumber(@NotNull String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "order id from " + startId + " to " + endId;
	}
}
