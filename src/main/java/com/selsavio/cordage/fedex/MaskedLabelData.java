package com.selsavio.cordage.fedex;

import org.jetbrains.annotations.NotNull;

/**
 * Data FedEx can leave off a printed label, with the name the web service takes.
 */
public enum MaskedLabelData {
	/**
	 * The title is only for display. The class comment says the web service takes the constant's
	 * name(), so renaming a constant changes that value.
	 */
	CUSTOMS_VALUE("Customs Value"),
	DIMENSIONS("Dimensions"),
	DUTIES_AND_TAXES_PAYOR_ACCOUNT_NUMBER("Duties and Taxes Payor Account Number"),
	FREIGHT_PAYOR_ACCOUNT_NUMBER("Freight Payor Account Number"),
	PACKAGE_SEQUENCE_AND_COUNT("Package Sequence and Count"),
	SHIPPER_ACCOUNT_NUMBER("Shipper Account Number"),
	TOTAL_WEIGHT("Total Weight"),
	TRANSPORTATION_CHARGES_PAYOR_ACCOUNT_NUMBER("Transportation Charges Payor Account Number");

	@NotNull
	private final String title;

	MaskedLabelData(@NotNull String title) {
		this.title = title;
	}

	/** @return the name shown to the user */
	@NotNull
	public String getTitle() {
		return title;
	}
}
