package com.selsavio.cordage.plugins;

import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;

/**
 * A change an address service proposes for an address, with the message telling the user what
 * was changed.
 */
public abstract class OrderAddressCorrection {

	@NotNull
	private final String message;
	private final boolean apply;

	/**
	 * @param message what the correction changes
	 * @param apply whether the correction is applied without asking the user
	 */
	protected OrderAddressCorrection(@NotNull String message, boolean apply) {
		// The message is shown to the user whether or not the correction is applied without
		// asking.
		this.message = message;
		this.apply = apply;
	}

	@NotNull
	public String getMessage() {
		return message;
	}

	/**
	 * False means the user is asked before apply is called.
	 */
	public boolean shouldApply() {
		return apply;
	}

	/**
	 * Changes the address.
	 */
	public abstract void apply(@NotNull OrderAddress address) throws Exception;
}
