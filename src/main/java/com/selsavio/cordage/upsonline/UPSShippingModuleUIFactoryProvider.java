/*
 * Holds one process-wide CoreUPSShippingModuleUIFactory behind getInstance. The setter stores the
 * factory in a volatile field so that other threads see it, and the getter throws
 * IllegalStateException until a non-null factory has been set, so it must be set before first use.
 */
package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.plugins.CoreUPSShippingModuleUIFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the UPS module's shipping UI, set when the program starts.
 */
public class UPSShippingModuleUIFactoryProvider {

	@NotNull
	private static final UPSShippingModuleUIFactoryProvider instance = new UPSShippingModuleUIFactoryProvider();

	@Nullable
	private volatile CoreUPSShippingModuleUIFactory upsShippingModuleUIFactory;

	private UPSShippingModuleUIFactoryProvider() {
	}

	@NotNull
	public static UPSShippingModuleUIFactoryProvider getInstance() {
		return instance;
	}

	public void setUPSShippingModuleUIFactory(@Nullable CoreUPSShippingModuleUIFactory upsShippingModuleUIFactory) {
		this.upsShippingModuleUIFactory = upsShippingModuleUIFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreUPSShippingModuleUIFactory getUPSShippingModuleUIFactory() {
		// The field is read once into a local, so the null check and the return use the same value
		// even if another thread changes the field in between.
		CoreUPSShippingModuleUIFactory value = upsShippingModuleUIFactory;
		if (value == null) {
			throw new IllegalStateException("No upsShippingModuleUIFactory has been set.");
		}
		return value;
	}
}
