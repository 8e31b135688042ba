/*
 * Import filter that accepts an order only when its ID, trimmed, equals the one target ID trimmed
 * at construction; an order without an ID never matches.
 */
package com.selsavio.cordage.data.criteria;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;

/**
 * Matches the order with one given order ID.
 */
public class OrderIdCriterion implements OrderCriteria {

	@NotNull
	private final String orderId;

	public OrderIdCriterion(@NotNull String orderId) {
		this.orderId = orderId.trim();
	}

	@NotNull
	public String getOrderId() {
		return orderId;
	}

	@Override
	public boolean matches(@NotNull Order order) {
		String id = order.getId();
		// Trimming both sides lets an order ID of " 1001 " match a criterion built from "1001".
		return id != null && id.trim().equals(orderId);
	}

	@Override
	public String toString() {
		return "order id = " + orderId;
	}
}
