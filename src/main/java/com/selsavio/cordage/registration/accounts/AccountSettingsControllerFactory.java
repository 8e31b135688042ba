package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the controller that shows and edits the settings of an account.
 */
public interface AccountSettingsControllerFactory {

	/**
	 * Must return a controller, never null. Called once for each controller requested.
	 */
	@NotNull
	AccountSettingsSupport makeAccountSettingsController(Account account);
}
