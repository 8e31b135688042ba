/*
 * Holds one carrier's four rates as InsuranceRates parses them from a reply of five fields per
 * carrier: the name, then the domestic and international rates with and without tracking. Its
 * fields are final and it does no arithmetic; each getter returns the value given to the
 * constructor.
 */
package com.selsavio.cordage.shipsurance.rates;

import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.jetbrains.annotations.NotNull;

/**
 * The insurance rates of one carrier, per 100 dollars of insured value: domestic and international,
 * with and without tracking.
 */
public class CarrierRates {
	@NotNull
	private final String carrierName;
	@NotNull
	private final DBMoney domesticTrackingRate;
	@NotNull
	private final DBMoney domesticNoTrackingRate;
	@NotNull
	private final DBMoney internationalTrackingRate;
	@NotNull
	private final DBMoney internationalNoTrackingRate;

	/**
	 * The rate parameters follow the order InsuranceRates reads them, fields i+1 to i+4; swapping
	 * two here would mislabel the rates without any error.
	 */
	public CarrierRates(@NotNull String carrierName, @NotNull DBMoney domesticTrackingRate, @NotNull DBMoney domesticNoTrackingRate,
	                    @NotNull DBMoney internationalTrackingRate, @NotNull DBMoney internationalNoTrackingRate) {
		this.carrierName = carrierName;
		this.domesticTrackingRate = domesticTrackingRate;
		this.domesticNoTrackingRate = domesticNoTrackingRate;
		this.internationalTrackingRate = internationalTrackingRate;
		this.internationalNoTrackingRate = internationalNoTrackingRate;
	}

	@NotNull
	public String getCarrierName() {
		return carrierName;
	}

	@NotNull
	public DBMoney getDomesticTrackingRate() {
		return domesticTrackingRate;
	}

	@NotNull
	public DBMoney getDomesticNoTrackingRate() {
		return domesticNoTrackingRate;
	}

	@NotNull
	public DBMoney getInternationalTrackingRate() {
		return internationalTrackingRate;
	}

	@NotNull
	public DBMoney getInternationalNoTrackingRate() {
		return internationalNoTrackingRate;
	}
}
