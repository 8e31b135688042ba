/*
 * Defines the fixed set of USPS services offered through Stamps.com as shared constants. Each
 * constant carries a web-service code and an international flag. allTypes lists all ten constants,
 * and of() maps any ShipType onto the matching constant by walking that list.
 */
package com.selsavio.cordage.stamps;

import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A USPS service offered through Stamps.com, with the service code the web service takes.
 */
public class StampsShipType extends ShipType {

	public static final StampsShipType SERVICE_TYPE_FIRST_CLASS = new StampsShipType("First-Class Mail", "US-FC", false);
	public static final StampsShipType SERVICE_TYPE_PRIORITY = new StampsShipType("Priority Mail", "US-PM", false);
	public static final StampsShipType SERVICE_TYPE_EXPRESS = new StampsShipType("Priority Mail Express", "US-XM", false);
	/**
	 * Cubic reuses Priority Mail's code "US-PM", so the service code alone can't tell the two
	 * apart; isCubic checks identity instead.
	 */
	public static final StampsShipType SERVICE_TYPE_CUBIC = new StampsShipType("Priority Mail Cubic", "US-PM", false);
	public static final StampsShipType SERVICE_TYPE_PARCEL_SELECT = new StampsShipType("Parcel Select Ground", "US-PS", false);
	public static final StampsShipType SERVICE_TYPE_MEDIA = new StampsShipType("Media Mail", "US-MM", false);
	public static final StampsShipType SERVICE_TYPE_LIBRARY = new StampsShipType("Library Mail", "US-LM", false);
	public static final StampsShipType SERVICE_TYPE_FIRST_CLASS_INTERNATIONAL = new StampsShipType("First-Class Mail International", "US-FCI", true);
	public static final StampsShipType SERVICE_TYPE_PRIORITY_INTERNATIONAL = new StampsShipType("Priority Mail International", "US-PMI", true);
	public static final StampsShipType SERVICE_TYPE_EXPRESS_INTERNATIONAL = new StampsShipType("Priority Mail Express International", "US-EMI", true);

	/**
	 * of() searches this array in this order, so a new constant must be added here to be found.
	 */
	@NotNull
	public static final StampsShipType[] allTypes = new StampsShipType[] {
			SERVICE_TYPE_FIRST_CLASS, SERVICE_TYPE_PRIORITY, SERVICE_TYPE_EXPRESS, SERVICE_TYPE_CUBIC,
			SERVICE_TYPE_PARCEL_SELECT, SERVICE_TYPE_MEDIA, SERVICE_TYPE_LIBRARY,
			SERVICE_TYPE_FIRST_CLASS_INTERNATIONAL, SERVICE_TYPE_PRIORITY_INTERNATIONAL,
			SERVICE_TYPE_EXPRESS_INTERNATIONAL };

	@NotNull
	private final String serviceCode;
	private final boolean international;

	public StampsShipType(@NotNull String description, @NotNull String serviceCode, boolean international) {
		// The description is passed as both of the first two ShipType arguments, each wrapped as a
		// DBString.
		super(DBString.of(description), DBString.of(description), true);
		this.serviceCode = serviceCode;
		this.international = international;
	}

	/** @return the service code of the Stamps.com web service, e.g. "US-PM" */
	@NotNull
	public String getServiceCode() {
		return serviceCode;
	}

	public boolean isInternational() {
		return international;
	}

	public boolean isCubic() {
		// Compares references, so only the SERVICE_TYPE_CUBIC instance counts, not another object
		// built with the same values.
		return this == SERVICE_TYPE_CUBIC;
	}

	/** @return the Stamps.com type equal to the given one, null if it isn't one of them */
	@Nullable
	public static StampsShipType of(@Nullable ShipType shipType) {
		if (shipType == null)
			return null;
		// Uses ShipType's equals and stops at the first match, so if several constants equal the
		// argument, the earliest in allTypes is returned.
		for (StampsShipType t : allTypes)
			if (t.equals(shipType))
				return t;
		return null;
	}
}
