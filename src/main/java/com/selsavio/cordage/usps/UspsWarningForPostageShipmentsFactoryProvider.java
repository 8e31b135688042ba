package com.selsavio.cordage.usps;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the warning shown before an order ships through the USPS module,
 * set when the program starts.
 */
public class UspsWarningForPostageShipmentsFactoryProvider {

	@NotNull
	private static final UspsWarningForPostageShipmentsFactoryProvider instance = new UspsWarningForPostageShipmentsFactoryProvider();

	/**
	 * Volatile so that a factory set at start is seen by every thread that verifies orders.
	 */
	@Nullable
	private volatile UspsWarningForPostageShipmentsFactory uspsWarningForPostageShipmentsFactory;

	private UspsWarningForPostageShipmentsFactoryProvider() {
	}

	@NotNull
	public static UspsWarningForPostageShipmentsFactoryProvider getInstance() {
		return instance;
	}

	/**
	 * Null clears it, and the next get then throws.
	 */
	public void setUspsWarningForPostageShipmentsFactory(@Nullable UspsWarningForPostageShipmentsFactory uspsWarningForPostageShipmentsFactory) {
		this.uspsWarningForPostageShipmentsFactory = uspsWarningForPostageShipmentsFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public UspsWarningForPostageShipmentsFactory getUspsWarningForPostageShipmentsFactory() {
		// Read once so that the null check and the return see the same value.
		UspsWarningForPostageShipmentsFactory value = uspsWarningForPostageShipmentsFactory;
		if (value == null) {
			throw new IllegalStateException("No uspsWarningForPostageShipmentsFactory has been set.");
		}
		return value;
	}
}
