package com.selsavio.cordage.upsonline.ws;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How UPS picks up the shipper's packages, with the code the UPS services take.
 */
public enum PickupType {
	/**
	 * DAILY_PICKUP is the default pickup type of ShippingService.ShipmentRequest.
	 */
	DAILY_PICKUP("01", "Daily Pickup"),
	CUSTOMER_COUNTER("03", "Customer Counter"),
	ONE_TIME_PICKUP("06", "One Time Pickup"),
	ON_CALL_AIR("07", "On Call Air"),
	LETTER_CENTER("19", "Letter Center"),
	AIR_SERVICE_CENTER("20", "Air Service Center");

	@NotNull
	private final String code;
	@NotNull
	private final String name;

	PickupType(@NotNull String code, @NotNull String name) {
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

	/** @return the pickup type of the given name, null if there is none */
	@Nullable
	public static PickupType byName(@Nullable String name) {
		// Matches the display name exactly, case included; a null name matches no constant and
		// gives null, since equals is called on the constant's name.
		for (PickupType t : values())
			if (t.name.equals(name))
				return t;
		return null;
	}
}
