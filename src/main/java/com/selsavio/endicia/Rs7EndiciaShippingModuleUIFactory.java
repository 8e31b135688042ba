/*
 * Builds the Endicia shipping module UI by casting the generic shipper and account to their
 * Endicia types.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.plugins.CoreEndiciaShippingModuleUIFactory;
import com.selsavio.cordage.plugins.Shipper;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.plugins.ShippingModuleUIProvider;
import com.selsavio.cordage.registration.accounts.Account;

import org.jetbrains.annotations.NotNull;

public class Rs7EndiciaShippingModuleUIFactory extends CoreEndiciaShippingModuleUIFactory {
    public ShippingModuleUIProvider makeShippingModuleUI(
            @NotNull Shipper endiciaShipper,
            @NotNull Account endiciaAccount,
            @NotNull ShippingModuleRules shippingModuleRules) {
        // Each cast throws ClassCastException when given a non-Endicia shipper or account. The
        // UI's constructor makes its own rules object.
        return new EndiciaShippingModuleUI((EndiciaShipper)endiciaShipper, (EndiciaAccount)endiciaAccount);
    }
}
