/*
 * Supplies the shipping-module UI factory, which builds a ShippingModuleUI from the given rules
 * alone; the shipper and account arguments go unused.
 */
package com.selsavio.plugins;

import com.selsavio.cordage.plugins.DefaultShippingModuleUIFactory;
import com.selsavio.cordage.plugins.Shipper;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.plugins.ShippingModuleUIProvider;
import com.selsavio.cordage.registration.accounts.Account;

import org.jetbrains.annotations.NotNull;

public class RS7DefaultShippingModuleUIFactory extends DefaultShippingModuleUIFactory {

    public ShippingModuleUIProvider makeShippingModuleUI(Shipper shipper, Account account, @NotNull ShippingModuleRules shippingModuleRules) {
        // The returned UI keeps at most one open shipping activity per order id.
        return new ShippingModuleUI(shippingModuleRules);
    }
}
