/*
 * Keeps one process-wide holder for the factory of the Endicia shipping module user interface. The
 * application calls the setter at start, and later callers reach the factory through getInstance;
 * a read before that setter runs fails at once instead of handing out null.
 */
package com.selsavio.cordage.endicia;

import com.selsavio.cordage.plugins.CoreEndiciaShippingModuleUIFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of the Endicia shipping module user interface that the application sets at start.
 */
public class EndiciaShippingModuleUIFactoryProvider {

	@NotNull
	private static final EndiciaShippingModuleUIFactoryProvider instance = new EndiciaShippingModuleUIFactoryProvider();

	private CoreEndiciaShippingModuleUIFactory endiciaShippingModuleUIFactory;

	@NotNull
	public static EndiciaShippingModuleUIFactoryProvider getInstance() {
		return instance;
	}

	@NotNull
	public CoreEndiciaShippingModuleUIFactory getEndiciaShippingModuleUIFactory() {
		// Throws IllegalStateException while the field is unset, and also after the setter was
		// given null, so the NotNull return always holds.
		if (endiciaShippingModuleUIFactory == null) {
			throw new IllegalStateException("No factory of the Endicia shipping module user interface set.");
		}
		return endiciaShippingModuleUIFactory;
	}

	public void setEndiciaShippingModuleUIFactory(CoreEndiciaShippingModuleUIFactory endiciaShippingModuleUIFactory) {
		this.endiciaShippingModuleUIFactory = endiciaShippingModuleUIFactory;
	}
}
