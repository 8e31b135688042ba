package com.selsavio.cordage.shipping;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The states, districts, territories and military post regions of the United States, with their
 * two-letter postal abbreviations.
 */
public class USStates {

	/** Upper-cased names to abbreviations. */
	private static final Map<String, String> abbreviationByName;

	/** Abbreviations to names. */
	private static final Map<String, String> nameByAbbreviation;

	static {
		// Each entry is an abbreviation and a name; a repeated abbreviation or name would replace
		// the earlier entry in the maps.
		String[][] states = {
				{ "AL", "Alabama" }, { "AK", "Alaska" }, { "AZ", "Arizona" }, { "AR", "Arkansas" },
				{ "CA", "California" }, { "CO", "Colorado" }, { "CT", "Connecticut" }, { "DE", "Delaware" },
				{ "DC", "District of Columbia" }, { "FL", "Florida" }, { "GA", "Georgia" }, { "HI", "Hawaii" },
				{ "ID", "Idaho" }, { "IL", "Illinois" }, { "IN", "Indiana" }, { "IA", "Iowa" },
				{ "KS", "Kansas" }, { "KY", "Kentucky" }, { "LA", "Louisiana" }, { "ME", "Maine" },
				{ "MD", "Maryland" }, { "MA", "Massachusetts" }, { "MI", "Michigan" }, { "MN", "Minnesota" },
				{ "MS", "Mississippi" }, { "MO", "Missouri" }, { "MT", "Montana" }, { "NE", "Nebraska" },
				{ "NV", "Nevada" }, { "NH", "New Hampshire" }, { "NJ", "New Jersey" }, { "NM", "New Mexico" },
				{ "NY", "New York" }, { "NC", "North Carolina" }, { "ND", "North Dakota" }, { "OH", "Ohio" },
				{ "OK", "Oklahoma" }, { "OR", "Oregon" }, { "PA", "Pennsylvania" }, { "RI", "Rhode Island" },
				{ "SC", "South Carolina" }, { "SD", "South Dakota" }, { "TN", "Tennessee" }, { "TX", "Texas" },
				{ "UT", "Utah" }, { "VT", "Vermont" }, { "VA", "Virginia" }, { "WA", "Washington" },
				{ "WV", "West Virginia" }, { "WI", "Wisconsin" }, { "WY", "Wyoming" },
				{ "AS", "American Samoa" }, { "GU", "Guam" }, { "MP", "Northern Mariana Islands" },
				{ "PR", "Puerto Rico" }, { "VI", "Virgin Islands" }, { "UM", "United States Minor Outlying Islands" },
				{ "FM", "Federated States of Micronesia" }, { "MH", "Marshall Islands" }, { "PW", "Palau" },
				{ "AA", "Armed Forces Americas" }, { "AE", "Armed Forces Europe" }, { "AP", "Armed Forces Pacific" },
		};
		Map<String, String> byName = new LinkedHashMap<String, String>();
		Map<String, String> byAbbreviation = new LinkedHashMap<String, String>();
		for (String[] state : states) {
			// Names are upper-cased with Locale.US so that under a locale such as Turkish, "i"
			// still maps to "I" and lookups match.
			byName.put(state[1].toUpperCase(Locale.US), state[0]);
			byAbbreviation.put(state[0], state[1]);
		}
		// Unmodifiable, so the tables cannot change after class setup.
		abbreviationByName = Collections.unmodifiableMap(byName);
		nameByAbbreviation = Collections.unmodifiableMap(byAbbreviation);
	}

	/**
	 * @param stateName the name of a state, in any case, with or without surrounding blanks
	 * @return its two-letter abbreviation, or null if the name is not a known state
	 */
	@Nullable
	public static String getAbbreviation(@Nullable String stateName) {
		if (stateName == null) return null;
		// For example " new york " becomes "NEW YORK" and gives "NY"; a partial name gives null.
		return abbreviationByName.get(stateName.trim().toUpperCase(Locale.US));
	}

	/**
	 * @param abbreviation the two-letter abbreviation of a state, in any case
	 * @return the name of the state, or null if the abbreviation is not known
	 */
	@Nullable
	public static String getStateName(@Nullable String abbreviation) {
		if (abbreviation == null) return null;
		// For example "ca" gives "California"; abbreviations are stored upper case, so any case
		// works.
		return nameByAbbreviation.get(abbreviation.trim().toUpperCase(Locale.US));
	}
}
