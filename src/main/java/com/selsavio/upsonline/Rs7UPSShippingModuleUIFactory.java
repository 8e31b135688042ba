/*
 * Supplies the shipping-module UI by wrapping the given shipper in a
 * UPSOnlineShipModuleUIProvider.
 */
package com.selsavio.upsonline;

import com.selsavio.cordage.plugins.CoreUPSShippingModuleUIFactory;
import com.selsavio.cordage.plugins.Shipper;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.plugins.ShippingModuleUIProvider;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;

import org.jetbrains.annotations.NotNull;

public class Rs7UPSShippingModuleUIFactory extends CoreUPSShippingModuleUIFactory {
    /**
     * Only upsShipper is used, and it must be a UPSOnlineShipModule for the cast to succeed; the
     * account and rules are ignored.
     */
    @Override
    public ShippingModuleUIProvider makeShippingModuleUI(@NotNull Shipper upsShipper, @NotNull Account upsAccount,
                                                         @NotNull ShippingModuleRules shippingModuleRules) {
        return new UPSOnlineShipModuleUIProvider((UPSOnlineShipModule) upsShipper);
    }
}
