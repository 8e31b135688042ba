package com.selsavio.cordage.shipping;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's ship handler, set when the program starts.
 */
public class ShipHandlerProvider {

	@NotNull
	private static final ShipHandlerProvider instance = new ShipHandlerProvider();

	/**
	 * Volatile, so a handler set at startup is seen by threads that ship orders.
	 */
	@Nullable
	private volatile CoreShipHandler shipHandler;

	private ShipHandlerProvider() {
	}

	@NotNull
	public static ShipHandlerProvider getInstance() {
		return instance;
	}

	public void setShipHandler(@Nullable CoreShipHandler shipHandler) {
		this.shipHandler = shipHandler;
	}

	/**
	 * @return the ship handler
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreShipHandler getShipHandler() {
		// Read once, so the null check and the return use the same value even if the handler is
		// reset meanwhile.
		CoreShipHandler list = shipHandler;
		if (list == null) {
			throw new IllegalStateException("No ship handler has been set.");
		}
		return list;
	}
}
