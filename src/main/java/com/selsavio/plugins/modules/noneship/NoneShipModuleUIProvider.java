/*
 * Supplies the shipping-module UI for the no-shipping case by passing a new NoneShipModuleRules to
 * the ShippingModuleUI base constructor.
 */
package com.selsavio.plugins.modules.noneship;

import com.selsavio.cordage.noneship.NoneShipModuleRules;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.plugins.ShippingModuleUI;

public class NoneShipModuleUIProvider extends ShippingModuleUI {

	public NoneShipModuleUIProvider() {
		super(new NoneShipModuleRules());
	}

	/**
	 * Hands back the inherited shippingModuleRules field unchanged.
	 */
	protected ShippingModuleRules getShippingModuleRules() {
		return this.shippingModuleRules;
	}
	
}
