/*
 * Plain mutable holder for four opt-in flags, read and written through getters and setters with no
 * logic linking them.
 */
package com.selsavio.ui.express1optin;

public class Express1OptinProperties {
	private boolean express1Selected;
	private boolean shownForShipment;
	/**
	 * paymore and unlimitedEnabled start true, while the other two flags start false by Java's
	 * boolean default.
	 */
	private boolean paymore = true;
	private boolean unlimitedEnabled = true;

	public boolean isExpress1Selected() {
		return express1Selected;
	}

	public void setExpress1Selected(boolean express1Selected) {
		this.express1Selected = express1Selected;
	}

	public boolean isPaymore() {
		return paymore;
	}

	public void setPaymore(boolean paymore) {
		this.paymore = paymore;
	}

	public boolean isShownForShipment() {
		return shownForShipment;
	}

	/**
	 * Writes shownForShipment even though the parameter is named differently.
	 */
	public void setShownForShipment(boolean activeForShipments) {
		this.shownForShipment = activeForShipments;
	}

	public boolean isUnlimitedEnabled() {
		return unlimitedEnabled;
	}

	public void setUnlimitedEnabled(boolean unlimitedEnabled) {
		this.unlimitedEnabled = unlimitedEnabled;
	}

}
