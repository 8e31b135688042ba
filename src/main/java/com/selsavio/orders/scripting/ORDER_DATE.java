package com.selsavio.orders.scripting;

import org.jetbrains.annotations.NotNull;

/**
 * The date and time the order was placed.
 */
public class ORDER_DATE extends PredicateEditorDateTimeProperty {

	/**
	 * The only instance; allProperties lists it right after ORDER_NUMBER.
	 */
	private static final ORDER_DATE INSTANCE = new ORDER_DATE();

	private ORDER_DATE() {
		super("ORDER_DATE", "Order Date", "orders.ordertime");
	}

	@NotNull
	public static ORDER_DATE instance() {
		return INSTANCE;
	}
}
