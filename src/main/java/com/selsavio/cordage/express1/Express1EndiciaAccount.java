package com.selsavio.cordage.express1;

import com.selsavio.cordage.config.ModuleConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * An Express 1 account served through the Endicia interface.
 */
public class Express1EndiciaAccount extends Express1Account {

	/**
	 * An account with no stored configuration yet.
	 */
	public Express1EndiciaAccount(@NotNull Express1ShipModule module) {
		super(module);
		// Stores the flag so the new account's configuration loads back as an Endicia account.
		setEndicia(true);
	}

	public Express1EndiciaAccount(@NotNull ModuleConfiguration settings, @NotNull Express1ShipModule module) {
		super(settings, module);
		// Writes only when the stored flag isn't already true, leaving a loaded configuration
		// untouched in that case.
		if (!isEndicia()) {
			setEndicia(true);
		}
	}
}
