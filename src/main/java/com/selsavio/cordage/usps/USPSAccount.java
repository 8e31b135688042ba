package com.selsavio.cordage.usps;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.ShipperAccount;

import org.jetbrains.annotations.NotNull;

/**
 * The account of the USPS module. USPS needs no credentials from the user, so the account only
 * holds its name.
 */
public class USPSAccount extends ShipperAccount {

	/**
	 * The account type comes from the module, so its factory must be set before an account is
	 * built.
	 */
	public USPSAccount(@NotNull ModuleConfiguration settings, @NotNull USPSShipModule module) {
		super(module.getAccountType(), module, settings);
	}

	/**
	 * There are no credentials, so the account always counts as configured.
	 */
	@Override
	public boolean isConfigured() {
		return true;
	}

	@NotNull
	@Override
	public String getDescription() {
		return "USPS";
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "USPS";
	}
}
