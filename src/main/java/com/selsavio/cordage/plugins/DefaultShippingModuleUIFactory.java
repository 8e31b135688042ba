package com.selsavio.cordage.plugins;

import com.selsavio.cordage.registration.accounts.Account;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the default shipping UI of modules that set none; the host program gives the implementation.
 */
public abstract class DefaultShippingModuleUIFactory {

	/**
	 * Builds the UI from the shipper, its account and the rules that supply order issues.
	 */
	public abstract ShippingModuleUIProvider makeShippingModuleUI(@NotNull Shipper shipper, @NotNull Account account,
			@NotNull ShippingModuleRules shippingModuleRules);
}
