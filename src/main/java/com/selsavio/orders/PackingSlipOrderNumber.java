/*
 * Lists the choices for which number of an order is printed on packing slips. Each constant
 * registers itself in all from its constructor, so all holds both in declaration order.
 * Description and code go to the Option base.
 */
package com.selsavio.orders;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

/**
 * Which number of an order is printed as its order number on packing slips.
 */
public class PackingSlipOrderNumber extends Option {
	private static final long serialVersionUID = 1L;

	/**
	 * all must stay declared above the constants; static fields initialise in order, and the
	 * constructors would otherwise add to a null list.
	 */
	@NotNull
	public static final OptionList<PackingSlipOrderNumber> all = new OptionList<PackingSlipOrderNumber>();

	public static final PackingSlipOrderNumber ORDER_NUMBER = new PackingSlipOrderNumber("Order Number", "ORDER_NUMBER");
	public static final PackingSlipOrderNumber PRIMARY_ID = new PackingSlipOrderNumber("Primary ID", "PRIMARY_ID");

	private PackingSlipOrderNumber(@NotNull String description, @NotNull String code) {
		super(description, code);
		// Runs for each constant as it is created, which is what fills all.
		all.add(this);
	}
}
