package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the user short messages and errors.
 */
public abstract class CoreSFeedbackMessanger {

	/** Shows message; with waitForDismissal returns only once the user has closed it. */
	public abstract void displayMessage(@NotNull String message, boolean waitForDismissal);

	/**
	 * Unlike displayMessage, the caller has no choice about waiting for dismissal.
	 */
	public abstract void displayError(@NotNull String message);
}
