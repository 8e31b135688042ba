package com.selsavio.cordage.orders;

import org.jetbrains.annotations.NotNull;

/**
 * Delivery confirmation requested for a box; the code is what box_options.confirmation_type
 * stores.
 */
public enum DeliveryConfirmationType {
	/**
	 * The codes are what rows store, so an existing constant's code must not change.
	 */
	NOT_SET(0, "Not Set"),
	NO_SIGNATURE_REQUIRED(1, "No Signature Required"),
	SIGNATURE_REQUIRED(2, "Signature Required"),
	ADULT_SIGNATURE_REQUIRED(3, "Adult Signature Required"),
	INDIRECT_SIGNATURE_REQUIRED(4, "Indirect Signature Required");

	private final int code;
	@NotNull
	private final String displayName;

	DeliveryConfirmationType(int code, @NotNull String displayName) {
		this.code = code;
		this.displayName = displayName;
	}

	public int getCode() {
		return code;
	}

	/**
	 * True for every type that asks for a delivery confirmation, with or without a signature.
	 */
	public boolean isAnyDeliveryConfirmation() {
		// Everything except NOT_SET, including NO_SIGNATURE_REQUIRED.
		return this != NOT_SET;
	}

	/**
	 * The type stored under the code; unknown codes give NOT_SET.
	 */
	@NotNull
	public static DeliveryConfirmationType fromCode(int code) {
		for (DeliveryConfirmationType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		// An unknown stored code reads as no confirmation instead of failing.
		return NOT_SET;
	}

	@Override
	public String toString() {
		// The display name, so lists and editors show the readable text.
		return displayName;
	}
}
