package com.selsavio.cordage.fedexsmartpost;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the manager that finds and marks submitted SmartPost orders, set when the program starts.
 */
public class FedExSmartpostOrdersManagerProvider {

	@NotNull
	private static final FedExSmartpostOrdersManagerProvider instance = new FedExSmartpostOrdersManagerProvider();

	/**
	 * This is volatile so that a manager set on one thread at startup is seen by getOrderManager
	 * on other threads.
	 */
	@Nullable
	private volatile FedExSmartpostOrdersManager orderManager;

	private FedExSmartpostOrdersManagerProvider() {
	}

	@NotNull
	public static FedExSmartpostOrdersManagerProvider getInstance() {
		return instance;
	}

	public void setOrderManager(@Nullable FedExSmartpostOrdersManager orderManager) {
		this.orderManager = orderManager;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public FedExSmartpostOrdersManager getOrderManager() {
		// The field is read once into a local, so a concurrent setOrderManager(null) cannot slip
		// between the check and the return.
		FedExSmartpostOrdersManager value = orderManager;
		if (value == null) {
			throw new IllegalStateException("No orderManager has been set.");
		}
		return value;
	}
}
