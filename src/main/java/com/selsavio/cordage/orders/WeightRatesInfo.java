package com.selsavio.cordage.orders;

import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;

/**
 * The weight rates were calculated for, and whether it was entered by the user (an override) or
 * calculated from the items.
 */
public class WeightRatesInfo {
	@NotNull
	private final DBWeight weight;
	/**
	 * True when the user entered the weight, false when it was calculated from the items.
	 */
	private final boolean override;

	public WeightRatesInfo(@NotNull DBWeight weight, boolean override) {
		this.weight = weight;
		this.override = override;
	}

	@NotNull
	public DBWeight getWeight() {
		return weight;
	}

	public boolean isOverride() {
		return override;
	}
}
