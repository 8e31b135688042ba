package com.selsavio.cordage.fedex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What USPS does with an undeliverable SmartPost package; the name is the one the web service
 * takes, the text the one shown to the user.
 */
public enum SmartPostAncillaryEndorsement {
	ADDRESS_CORRECTION("Address Correction"),
	CARRIER_LEAVE_IF_NO_RESPONSE("Carrier Leave If No Response"),
	CHANGE_SERVICE("Change Service"),
	FORWARDING_SERVICE("Forwarding Service"),
	RETURN_SERVICE("Return Service");

	@NotNull
	private final String text;

	SmartPostAncillaryEndorsement(@NotNull String text) {
		this.text = text;
	}

	/**
	 * This gives the display text, not the constant's name; use name() for the value the web
	 * service takes.
	 */
	@Override
	public String toString() {
		return text;
	}

	/** @return the endorsement with the given text or name, null if there is none */
	@Nullable
	public static SmartPostAncillaryEndorsement of(@Nullable String textOrName) {
		// The match is exact and case-sensitive: "Return Service" and "RETURN_SERVICE" both match,
		// but "return service" gives null.
		if (textOrName == null)
			return null;
		for (SmartPostAncillaryEndorsement e : values())
			if (e.text.equals(textOrName) || e.name().equals(textOrName))
				return e;
		return null;
	}
}
