package com.selsavio.cordage.endicia;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The postal facilities where Endicia mail can be entered; "Other" is mail entered at any other
 * post office.
 */
public enum EndiciaEntryFacility {
	DBMC,
	DDU,
	DSCF,
	DNDC,
	OBMC,
	/**
	 * EndiciaOrder uses "Other" when neither the order nor its account names a facility.
	 */
	Other;

	@NotNull
	public static String[] allStrings() {
		EndiciaEntryFacility[] values = values();
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// The constant names in declaration order; these are the option strings of the entry
			// facility field.
			result[i] = values[i].toString();
		}
		return result;
	}

	/**
	 * The facility of the given name, or null when there is none.
	 */
	@Nullable
	public static EndiciaEntryFacility fromString(@Nullable String name) {
		for (EndiciaEntryFacility facility : values()) {
			// Case-insensitive, e.g. "dbmc" gives DBMC; null and unknown names match none.
			if (facility.toString().equalsIgnoreCase(name)) {
				return facility;
			}
		}
		return null;
	}
}
