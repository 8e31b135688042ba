package com.selsavio.orders.scripting.item;

import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.orders.scripting.ScriptingProperty;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A property of the items of an order whose value is one of a fixed list of texts.
 */
public class ReadOnlyItemProperty extends ScriptingItemProperty {

	/**
	 * The two-letter code of the country an item was made in.
	 */
	public static final ReadOnlyItemProperty ORIGIN_COUNTRY = new ReadOnlyItemProperty("ITEM_ORIGIN_COUNTRY", "Country of Origin",
			"any_random_item.origin_country_code");

	protected ReadOnlyItemProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, List.class, column);
	}

	/**
	 * The texts the property can hold.
	 * @throws UnsupportedOperationException for a property that is not a read-only item property
	 */
	@NotNull
	public static List<String> allAvailableValuesForReadyOnlyStringProperty(@NotNull ScriptingProperty property) {
		// This is an identity check, so only the ORIGIN_COUNTRY constant itself qualifies.
		if (property == ORIGIN_COUNTRY) {
			List<String> codes = new ArrayList<>();
			for (String country : ISOCountry.getKnownCountries()) {
				ISOCountry c = ISOCountry.guess(country);
				// Known names that guess cannot resolve are skipped. A code appears once for each
				// known name that resolves to it.
				if (c != null) {
					codes.add(c.getAlpha2Code());
				}
			}
			return codes;
		}
		throw new UnsupportedOperationException(String.format("Available value getter not implemented for '%s'", property.name()));
	}
}
