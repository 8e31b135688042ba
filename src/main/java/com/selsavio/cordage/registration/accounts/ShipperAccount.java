package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.ShippingModule;

/**
 * An account at a carrier, used by a shipping module; these accounts are registered as services
 * of the licence.
 */
public abstract class ShipperAccount extends Account {

	public ShipperAccount(AccountType accountType, ShippingModule module, ModuleConfiguration settings) {
		super(accountType, module, settings);
	}

	public ShippingModule getShippingModule() {
		return (ShippingModule) getModule();
	}
}
