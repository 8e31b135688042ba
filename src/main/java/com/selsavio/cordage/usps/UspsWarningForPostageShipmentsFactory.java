package com.selsavio.cordage.usps;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the warning shown before an order ships through the USPS module.
 */
public abstract class UspsWarningForPostageShipmentsFactory {
	/**
	 * Called once per verified order, so each warning starts with fresh state.
	 */
	@NotNull
	public abstract CoreUspsWarningForPostageShipments makeUspsWarningForPostageShipments();
}
