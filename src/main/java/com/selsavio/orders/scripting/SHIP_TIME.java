/*
 * One shared ship-time property over orders.shiptime, reached through instance() because the
 * constructor is private.
 */
package com.selsavio.orders.scripting;

import org.jetbrains.annotations.NotNull;

/**
 * The date and time the order shipped.
 */
public class SHIP_TIME extends PredicateEditorDateTimeProperty {

	private static final SHIP_TIME INSTANCE = new SHIP_TIME();

	private SHIP_TIME() {
		super("SHIP_TIME", "Ship Date", "orders.shiptime");
	}

	@NotNull
	public static SHIP_TIME instance() {
		return INSTANCE;
	}
}
