package com.selsavio.cordage.noneship;

import com.selsavio.cordage.plugins.ShippingModuleRules;

/**
 * The checks of orders shipped without a carrier: only the general ones, since printing forms
 * needs no carrier data.
 */
public class NoneShipModuleRules extends ShippingModuleRules {
}
