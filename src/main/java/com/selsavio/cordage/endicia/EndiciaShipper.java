package com.selsavio.cordage.endicia;

import com.selsavio.cordage.plugins.Shipper;
import com.selsavio.cordage.plugins.ShipperInspectorManager;

import org.jetbrains.annotations.NotNull;

/**
 * A shipper that makes its labels through the Endicia label server: the Endicia module itself, or
 * a module that passes Endicia's services on.
 */
public interface EndiciaShipper extends Shipper {

	/**
	 * The sort levels of presorted mail the label server takes.
	 */
	@NotNull
	String[] SORT_TYPES = { "Nonpresorted", "SinglePiece", "Presorted", "FiveDigit", "ThreeDigit", "SCF", "BMC", "MixedBMC" };

	/**
	 * The first entry of SORT_TYPES.
	 */
	@NotNull
	String DEFAULT_SORT_TYPE = "Nonpresorted";

	@NotNull
	static String[] getAllSortTypes() {
		// Returns a copy, so a caller that changes the returned array leaves SORT_TYPES as it is.
		return SORT_TYPES.clone();
	}

	/**
	 * Whether this is the Endicia module itself rather than a module passing Endicia's services on.
	 */
	boolean isRegularEndicia();

	/**
	 * The inspector manager that gives this shipper's rows of the order inspector.
	 */
	@NotNull
	default ShipperInspectorManager getInspectorManager() {
		// Looks the factory up through the provider on each call and keeps nothing on the shipper.
		return EndiciaInspectorManagerFactoryProvider.getInstance().getEndiciaInspectorManagerFactory().makeShipperInspectorManager(this);
	}
}
