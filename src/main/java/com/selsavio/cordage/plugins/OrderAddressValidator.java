package com.selsavio.cordage.plugins;

import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;

/**
 * Checks an address of an order with a carrier's address service.
 */
public interface OrderAddressValidator {

	/**
	 * Checks the address; corrections in the result are applied by the caller.
	 */
	@NotNull
	OrderAddressValidationResult validate(@NotNull OrderAddress address);
}
