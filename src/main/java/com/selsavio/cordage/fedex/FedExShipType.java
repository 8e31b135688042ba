/*
 * Defines the FedEx services as fixed instances. Each one pairs a display description with the
 * service type string the web services take and a flag for international service, and allTypes
 * gathers all eleven in one array.
 */
package com.selsavio.cordage.fedex;

import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * A FedEx service, with the service type the web services take.
 */
public class FedExShipType extends ShipType {

	/**
	 * The eight domestic services pass false for international; only the last three, the
	 * international ones, pass true.
	 */
	public static final FedExShipType GROUND = new FedExShipType("FedEx Ground", "FEDEX_GROUND", false);
	public static final FedExShipType HOME_DELIVERY = new FedExShipType("FedEx Home Delivery", "GROUND_HOME_DELIVERY", false);
	public static final FedExShipType EXPRESS_SAVER = new FedExShipType("FedEx Express Saver", "FEDEX_EXPRESS_SAVER", false);
	public static final FedExShipType TWO_DAY = new FedExShipType("FedEx 2Day", "FEDEX_2_DAY", false);
	public static final FedExShipType STANDARD_OVERNIGHT = new FedExShipType("FedEx Standard Overnight", "STANDARD_OVERNIGHT", false);
	public static final FedExShipType PRIORITY_OVERNIGHT = new FedExShipType("FedEx Priority Overnight", "PRIORITY_OVERNIGHT", false);
	public static final FedExShipType FIRST_OVERNIGHT = new FedExShipType("FedEx First Overnight", "FIRST_OVERNIGHT", false);
	public static final FedExShipType SMART_POST = new FedExShipType("FedEx SmartPost", "SMART_POST", false);
	public static final FedExShipType INTERNATIONAL_ECONOMY = new FedExShipType("FedEx International Economy", "INTERNATIONAL_ECONOMY", true);
	public static final FedExShipType INTERNATIONAL_PRIORITY = new FedExShipType("FedEx International Priority", "INTERNATIONAL_PRIORITY", true);
	public static final FedExShipType INTERNATIONAL_GROUND = new FedExShipType("FedEx International Ground", "INTERNATIONAL_GROUND", true);

	/**
	 * Keeps the declaration order above, with domestic services first; an instance built elsewhere
	 * through the public constructor does not appear here.
	 */
	@NotNull
	public static final FedExShipType[] allTypes = { GROUND, HOME_DELIVERY, EXPRESS_SAVER, TWO_DAY, STANDARD_OVERNIGHT,
			PRIORITY_OVERNIGHT, FIRST_OVERNIGHT, SMART_POST, INTERNATIONAL_ECONOMY, INTERNATIONAL_PRIORITY,
			INTERNATIONAL_GROUND };

	@NotNull
	private final String serviceType;
	private final boolean international;

	public FedExShipType(@NotNull String description, @NotNull String serviceType, boolean international) {
		// The same description is wrapped twice, filling both DBString arguments of the ShipType
		// constructor.
		super(DBString.of(description), DBString.of(description), true);
		this.serviceType = serviceType;
		this.international = international;
	}

	/**
	 * Returns the web service code, not the description; for TWO_DAY this gives "FEDEX_2_DAY"
	 * rather than "FedEx 2Day".
	 */
	@NotNull
	public String getServiceType() {
		return serviceType;
	}

	public boolean isInternational() {
		return international;
	}
}
