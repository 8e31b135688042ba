package com.selsavio.cordage.usps;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The warning shown before an order ships through the USPS module, whose labels carry no postage:
 * the user chooses to ship it or not, and may keep the choice for the next orders.
 */
public abstract class CoreUspsWarningForPostageShipments {
	/**
	 * Setting key of the kept choice, stored as "true" or "false". It reads as false when unset or
	 * when there is no module.
	 */
	public static final String SHIP_IT_SAVED = "POSTAGE_WARNING_SHIP_IT";

	/** The order the warning is about. */
	@Nullable
	protected Order order;
	/** The choice the user made in the last warning. */
	protected boolean shipItSelected;
	/** Whether the user chose not to see the warning again. */
	protected boolean isDontShowAgain;

	/**
	 * This stays false until doShipOrDontShip is called. The module ships the order only if it is
	 * true after run.
	 */
	private boolean shipped;

	/**
	 * Warns about the order and ships it or not as the user chooses.
	 */
	public abstract void run(Order order);

	/**
	 * The warning's text; "%s" stands for the order.
	 */
	@NotNull
	public String getPopupText() {
		// The %s is a format placeholder, so any literal percent sign added here must be written
		// %%.
		return "The USPS label of order %s will carry no postage. Postage must be paid for it separately, "
				+ "or USPS will not deliver the package. Do you want to ship it?";
	}

	public boolean isShipItSelected() {
		return shipItSelected;
	}

	public boolean isDontShowAgain() {
		return isDontShowAgain;
	}

	/** @return the choice kept for when the warning isn't shown */
	public boolean isShipItSaved() {
		USPSShipModule module = USPSShipModule.findInstance();
		return module != null && Boolean.parseBoolean(module.getSetting(SHIP_IT_SAVED));
	}

	public void setShipItSaved(boolean shipIt) {
		USPSShipModule module = USPSShipModule.findInstance();
		if (module != null)
			module.setSetting(SHIP_IT_SAVED, String.valueOf(shipIt));
	}

	/**
	 * Lets the order ship or stops it.
	 */
	public void doShipOrDontShip(boolean shipIt) {
		shipped = shipIt;
	}

	/** @return whether the last warned order may ship */
	public boolean isShipped() {
		return shipped;
	}
}
