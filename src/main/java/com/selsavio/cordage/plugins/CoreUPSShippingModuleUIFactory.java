package com.selsavio.cordage.plugins;

import com.selsavio.cordage.registration.accounts.Account;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the shipping UI of the UPS module; the host program gives the implementation.
 */
public abstract class CoreUPSShippingModuleUIFactory {

	/**
	 * Builds the UI from the shipper, its account and the rules that supply order issues.
	 */
	public abstract ShippingModuleUIProvider makeShippingModuleUI(@NotNull Shipper shipper, @NotNull Account account,
			@NotNull ShippingModuleRules shippingModuleRules);
}
