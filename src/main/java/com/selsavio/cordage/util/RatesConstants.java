package com.selsavio.cordage.util;

/**
 * Texts of the links that rate messages carry (as &lt;a&gt;text&lt;/a&gt;), by which the rates view knows
 * what the user clicked.
 */
public final class RatesConstants {

	/** The link that asks for the postal code rates are quoted from. */
	public static final String POSTAL_CODE_LINK_LABEL = "Set postal code";

	/** The link that opens the settings of the shipping account. */
	public static final String CONFIGURE_ACCOUNT_LINK_LABEL = "Configure account";

	/**
	 * Holds only constants; the private constructor keeps anyone from making an instance.
	 */
	private RatesConstants() {
	}
}
