package com.selsavio.cordage.shipping;

import com.selsavio.cordage.plugins.ShippingModule;

import org.jetbrains.annotations.NotNull;

/**
 * The shipping module of orders whose ship via belongs to no loaded module. It handles no ship via
 * and ships nothing.
 */
public class UnknownShippingModule extends ShippingModule {

	@NotNull
	private static final UnknownShippingModule instance = new UnknownShippingModule();

	@NotNull
	public static UnknownShippingModule getInstance() {
		return instance;
	}

	private UnknownShippingModule() {
	}

	@Override
	public boolean isUnknown() {
		return true;
	}

	@Override
	public String getName() {
		return "Unknown";
	}

	@Override
	public String getShipName() {
		return "Unknown";
	}

	@Override
	@NotNull
	public String[] getShipVias() {
		// No ship via is ever matched, so getPrimaryShippingModuleFor reaches this module only as
		// its fallback.
		return new String[0];
	}
}
