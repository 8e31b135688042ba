package com.selsavio.cordage.endicia;

import com.selsavio.cordage.plugins.ShipperInspectorManager;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the inspector manager that gives the Endicia rows of the order inspector.
 */
public abstract class EndiciaInspectorManagerFactory {

	/**
	 * The application supplies the implementation through EndiciaInspectorManagerFactoryProvider.
	 */
	@NotNull
	public abstract ShipperInspectorManager makeShipperInspectorManager(@NotNull EndiciaShipper endiciaShipper);
}
