package com.selsavio.orders;

import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.orders.RatesInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rates of a whole order, one per ship type, with the problems met while collecting them.
 */
public class OrderRates {
	@NotNull private final RatesInfo ratesInfo;

	public OrderRates(@NotNull List<Rate> rates, @NotNull String description, @NotNull String errors) {
		// The second RatesInfo argument is left null. Only the rates, description and errors of
		// the whole order are kept.
		this.ratesInfo = new RatesInfo(rates, null, description, errors);
	}

	@NotNull
	public RatesInfo getRatesInfo() {
		return ratesInfo;
	}
}
