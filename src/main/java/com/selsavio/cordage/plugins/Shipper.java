package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a shipping UI needs to know of the carrier it shows.
 */
public interface Shipper {

	/**
	 * The package types possible for the order (all of them when order is null).
	 */
	@NotNull
	String[] getPackageTypes(@Nullable Order order);

	/**
	 * The delivery confirmation the box ships with.
	 */
	@NotNull
	DeliveryConfirmationType getDeliveryConfirmation(@NotNull OrderBox box);
}
