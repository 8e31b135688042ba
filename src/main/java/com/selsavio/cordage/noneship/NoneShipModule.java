package com.selsavio.cordage.noneship;

import com.selsavio.cordage.plugins.ShippingModule;

import org.jetbrains.annotations.NotNull;

/**
 * The module of orders shipped without a carrier: their ship via is "Form Only", and shipping
 * them prints their forms (packing slips and the like) but no label.
 */
public class NoneShipModule extends ShippingModule {

	public static final String SHIP_VIA = "Form Only";

	@Override
	@NotNull
	public String getName() {
		// Same text as SHIP_VIA, which getShipName returns.
		return "Form Only";
	}

	@Override
	@NotNull
	public String getDescription() {
		return "Ships orders without a carrier, printing their forms only.";
	}

	@Override
	@NotNull
	public String getShipName() {
		return SHIP_VIA;
	}

	@Override
	@NotNull
	public String getDebugName() {
		return "None Shipping Module V" + getVersion();
	}

	/**
	 * Forms need no box weight.
	 */
	@Override
	public boolean isWeightRequired() {
		// Returning false lets these orders be shipped with no box weight entered.
		return false;
	}
}
