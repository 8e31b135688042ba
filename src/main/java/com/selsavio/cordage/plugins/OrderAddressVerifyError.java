package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;

/**
 * A problem an address service found with an address.
 */
public class OrderAddressVerifyError {

	/**
	 * Set once; both values are fixed for the life of the error.
	 */
	@NotNull
	private final String message;
	private final boolean reviewNeeded;

	/**
	 * @param message the problem
	 * @param reviewNeeded whether the user must review the address before shipping
	 */
	public OrderAddressVerifyError(@NotNull String message, boolean reviewNeeded) {
		this.message = message;
		this.reviewNeeded = reviewNeeded;
	}

	@NotNull
	public String getMessage() {
		return message;
	}

	public boolean isReviewNeeded() {
		return reviewNeeded;
	}
}
