package com.selsavio.cordage.shipping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A country of ISO 3166-1, with its English name and its two- and three-letter codes.
 */
public class ISOCountry {

	/** The order in which country names are listed. */
	public enum CountryOrder {
		/** All countries by name. */
		ALPHABETICAL,
		/** The countries shipped to most first, then all countries by name. */
		IMPORTANT_FIRST
	}

	/** Two-letter codes of the countries listed first in {@link CountryOrder#IMPORTANT_FIRST}. */
	private static final String[] IMPORTANT_CODES = { "US", "CA", "MX", "GB", "AU" };

	/**
	 * Two-letter codes of the countries that have no postal code system, so addresses there may
	 * have no zip code.
	 */
	private static final Set<String> NO_POSTAL_CODE = new HashSet<String>(Arrays.asList(
			"AE", "AG", "AN", "AO", "AW", "BF", "BI", "BJ", "BO", "BS", "BW", "BZ", "CD", "CF", "CG", "CI",
			"CK", "CM", "DJ", "DM", "ER", "FJ", "GA", "GD", "GH", "GM", "GQ", "GY", "HK", "IE", "JM", "KI",
			"KM", "KN", "KP", "LC", "ML", "MO", "MR", "MW", "NR", "NU", "QA", "RW", "SB", "SC", "SL", "SR",
			"ST", "SY", "TF", "TG", "TK", "TL", "TO", "TT", "TV", "UG", "VU", "YE", "ZW"));

	/**
	 * Sorted by English name, ignoring case, and unmodifiable after class setup.
	 */
	@NotNull
	private static final List<ISOCountry> countries;

	static {
		List<ISOCountry> all = new ArrayList<ISOCountry>();
		for (String code : Locale.getISOCountries()) {
			Locale locale = new Locale("", code);
			// Names are taken in US English whatever the default locale, so lookups by name don't
			// change between machines.
			String name = locale.getDisplayCountry(Locale.US);
			String alpha3;
			try {
				// Some codes have no three-letter form; they get an empty code instead of failing
				// class setup.
				alpha3 = locale.getISO3Country();
			} catch (MissingResourceException e) {
				alpha3 = "";
			}
			all.add(new ISOCountry(name, code, alpha3));
		}
		// The sort also sets which country guess returns first when one text matches several.
		Collections.sort(all, new Comparator<ISOCountry>() {
			@Override
			public int compare(ISOCountry a, ISOCountry b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		countries = Collections.unmodifiableList(all);
	}

	@NotNull
	private final String name;
	@NotNull
	private final String alpha2Code;
	@NotNull
	private final String alpha3Code;

	private ISOCountry(@NotNull String name, @NotNull String alpha2Code, @NotNull String alpha3Code) {
		this.name = name;
		this.alpha2Code = alpha2Code;
		this.alpha3Code = alpha3Code;
	}

	/** @return the English name, e.g. "United States" */
	@NotNull
	public String getName() {
		return name;
	}

	/** @return the two-letter code, e.g. "US" */
	@NotNull
	public String getAlpha2Code() {
		return alpha2Code;
	}

	/** @return the three-letter code, e.g. "USA", empty if there is none */
	@NotNull
	public String getAlpha3Code() {
		return alpha3Code;
	}

	/** @return true for the United States */
	public boolean isUS() {
		return "US".equals(alpha2Code);
	}

	/**
	 * @return the names of all countries by name
	 */
	@NotNull
	public static String[] getKnownCountries() {
		return getKnownCountries(CountryOrder.ALPHABETICAL);
	}

	/**
	 * @param order the order of the names
	 * @return the names of all countries; with IMPORTANT_FIRST the most shipped to countries come
	 *      first and are not repeated further down
	 */
	@NotNull
	public static String[] getKnownCountries(@NotNull CountryOrder order) {
		List<String> names = new ArrayList<String>();
		Set<String> listed = new HashSet<String>();
		if (order == CountryOrder.IMPORTANT_FIRST) {
			// A code with no matching country is skipped, so the list still holds every country
			// once.
			for (String code : IMPORTANT_CODES) {
				ISOCountry c = forCode(code);
				if (c != null) {
					names.add(c.name);
					// Recorded by code so the loop below does not list these countries a second
					// time.
					listed.add(c.alpha2Code);
				}
			}
		}
		// With ALPHABETICAL nothing is listed yet, so this adds every country in name order.
		for (ISOCountry c : countries) {
			if (!listed.contains(c.alpha2Code)) {
				names.add(c.name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * @param country a country name or code
	 * @return true if the country has no postal codes, so an address there needs no zip code
	 */
	public static boolean hasOptionalZipCode(@Nullable String country) {
		ISOCountry c = guess(country);
		// Text that names no country counts as needing a zip code.
		return c != null && NO_POSTAL_CODE.contains(c.alpha2Code);
	}

	/**
	 * Finds a country from what a user or a store wrote for it: its two- or three-letter code or its
	 * name, in any case and with surrounding blanks. "USA" and "United States of America" are taken
	 * for the United States, "UK" for the United Kingdom.
	 * @param country the text
	 * @return the country, or null if the text names none
	 */
	@Nullable
	public static ISOCountry guess(@Nullable String country) {
		if (country == null) return null;
		String s = country.trim();
		// Blank text is refused here; without this check it would match the first country whose
		// three-letter code is empty.
		if (s.isEmpty()) return null;
		// The JDK list has no "UK" code, so it is mapped to GB before matching.
		if (s.equalsIgnoreCase("UK")) s = "GB";
		// The US English display name is "United States", so the long form is mapped to the code.
		if (s.equalsIgnoreCase("United States of America")) s = "US";
		for (ISOCountry c : countries) {
			// Two-letter, three-letter and name matches are all tried on each country in name
			// order; the first country that matches any of them wins.
			if (c.alpha2Code.equalsIgnoreCase(s) || c.alpha3Code.equalsIgnoreCase(s) || c.name.equalsIgnoreCase(s)) {
				return c;
			}
		}
		return null;
	}

	@Nullable
	private static ISOCountry forCode(@NotNull String alpha2Code) {
		for (ISOCountry c : countries) {
			// Exact, case-sensitive match; callers pass upper-case codes.
			if (c.alpha2Code.equals(alpha2Code)) return c;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
