package com.selsavio.orders;

import com.selsavio.cordage.util.dbtypes.DBString;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.Transformer;

/**
 * The NAFTA preference criterion of a product, one of the letters A to F.
 */
public class PreferenceCriteriaCode {

	private static final List<String> CODES = Arrays.asList("A", "B", "C", "D", "E", "F");

	/**
	 * Turns editor text into a criterion: blank text gives an unset value, a criterion letter in
	 * any case gives that letter, and anything else is refused with an IllegalArgumentException.
	 */
	public static final Transformer fromString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// A fixed locale keeps the upper-casing independent of the default locale. For
			// example, " b " becomes "B".
			String text = o == null ? "" : o.toString().trim().toUpperCase(Locale.US);
			if (text.isEmpty()) {
				return DBString.of();
			}
			// Only one exact letter passes: "G" or "AB" throws.
			if (!CODES.contains(text)) {
				throw new IllegalArgumentException("The preference criterion must be one of " + CODES + ".");
			}
			return DBString.of(text);
		}
	};
}
