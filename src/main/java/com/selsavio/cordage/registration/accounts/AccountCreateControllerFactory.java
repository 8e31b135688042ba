package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the controller that creates a new account of a type.
 */
public interface AccountCreateControllerFactory {

	/**
	 * Must return a controller, never null. Called once for each controller requested.
	 */
	@NotNull
	AccountCreateSupport makeAccountCreateController(AccountType accountType);
}
