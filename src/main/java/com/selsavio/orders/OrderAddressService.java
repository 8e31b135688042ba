package com.selsavio.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of an address that depend on more than the address itself.
 */
public class OrderAddressService {

	/**
	 * The residential flag of the address; when the address does not say, the setting that
	 * addresses count as residential by default decides. Unset for no address.
	 */
	@NotNull
	public static DBBoolean getEffectiveResidential(@Nullable OrderAddress address) {
		if (address == null) {
			return DBBoolean.of();
		}
		// An explicit value wins even when it is false; the setting only fills in for an unset
		// flag.
		if (address.getResidential().isSet()) {
			return address.getResidential();
		}
		return DBBoolean.of(Preferences.getInstance().isImportAsResidentalByDefault());
	}

	/**
	 * The country of the address; an address without a country is in the United States. Null when
	 * the country text names no known country.
	 */
	@Nullable
	public static ISOCountry getCountry(@NotNull OrderAddress address) {
		String country = address.getCountryString().toString("");
		// A blank or whitespace-only country is treated as "US"; any other text is passed
		// untrimmed.
		return ISOCountry.guess(country.trim().isEmpty() ? "US" : country);
	}
}
