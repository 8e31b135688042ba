package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * A service could not be reached over the internet.
 */
public class InternetConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param serviceName the service that could not be reached, e.g. "Shopify"
	 * @param cause the error the connection attempt ended with
	 */
	public InternetConnectionException(@NotNull String serviceName, Throwable cause) {
		// This message is shown to the user, so it names only the service and suggests checking
		// the connection; the details stay in cause.
		super("Unable to connect to " + serviceName + ". Please check your internet connection.", cause);
	}
}
