package com.selsavio.cordage.upsonline.ws;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rates UPS quotes the shipper, with the code the UPS services take.
 */
public enum CustomerClassification {
	/**
	 * The codes are not the ordinals, STANDARD_LIST is "53", so requests must send getCode().
	 */
	SHIPPER_NUMBER_RATES("00", "Rates Associated with Shipper Number"),
	DAILY("01", "Daily Rates"),
	RETAIL("04", "Retail Rates"),
	REGIONAL("05", "Regional Rates"),
	GENERAL_LIST("06", "General List Rates"),
	STANDARD_LIST("53", "Standard List Rates");

	@NotNull
	private final String code;
	@NotNull
	private final String name;

	CustomerClassification(@NotNull String code, @NotNull String name) {
		this.code = code;
		this.name = name;
	}

	@NotNull
	public String getCode() {
		return code;
	}

	/** @return the name shown to the user */
	@NotNull
	public String getName() {
		return name;
	}

	/** @return the classification of the given name, null if there is none */
	@Nullable
	public static CustomerClassification byName(@Nullable String name) {
		// Matches the display name exactly, case included; a null name matches no constant and
		// gives null, since equals is called on the constant's name.
		for (CustomerClassification c : values())
			if (c.name.equals(name))
				return c;
		return null;
	}
}
