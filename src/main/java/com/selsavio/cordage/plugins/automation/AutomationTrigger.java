package com.selsavio.cordage.plugins.automation;

import org.jetbrains.annotations.NotNull;

/**
 * The points at which automatic actions and rules run. Each trigger has its own bit, so a set of
 * triggers can be kept as a bitmask.
 */
public enum AutomationTrigger {
	/**
	 * Each bitmask must be a distinct power of two; a new trigger would take 8. NONE is 0, so it
	 * never shows in a mask.
	 */
	NONE(0, "Manually"),
	ON_ORDER_IMPORT(1, "When orders are imported"),
	BEFORE_SHIPPING(2, "Before an order ships"),
	AFTER_SHIPPING(4, "After an order ships");

	public final int bitmask;
	@NotNull
	public final String description;

	AutomationTrigger(int bitmask, @NotNull String description) {
		this.bitmask = bitmask;
		this.description = description;
	}
}
