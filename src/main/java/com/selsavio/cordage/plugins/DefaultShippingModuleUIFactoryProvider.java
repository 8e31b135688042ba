package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that makes the shipping UI of modules that set none, set when the program starts.
 */
public class DefaultShippingModuleUIFactoryProvider {

	@NotNull
	private static final DefaultShippingModuleUIFactoryProvider instance = new DefaultShippingModuleUIFactoryProvider();

	@Nullable
	private volatile DefaultShippingModuleUIFactory shippingModuleUIFactory;

	private DefaultShippingModuleUIFactoryProvider() {
	}

	@NotNull
	public static DefaultShippingModuleUIFactoryProvider getInstance() {
		return instance;
	}

	public void setShippingModuleUIFactory(@Nullable DefaultShippingModuleUIFactory shippingModuleUIFactory) {
		// Volatile so a factory set at startup on one thread is seen by others; passing null
		// clears it, and the getter then throws.
		this.shippingModuleUIFactory = shippingModuleUIFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public DefaultShippingModuleUIFactory getShippingModuleUIFactory() {
		// Read once so the null check and the return see the same value.
		DefaultShippingModuleUIFactory value = shippingModuleUIFactory;
		if (value == null) {
			throw new IllegalStateException("No shippingModuleUIFactory has been set.");
		}
		return value;
	}
}
