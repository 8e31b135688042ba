package com.selsavio.orders.scripting.box;

import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.orders.scripting.ScriptingProperty;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of the boxes of an order whose value is one of a fixed list of texts; an order
 * matches when one of its boxes does.
 */
public class ReadOnlyBoxProperty extends ScriptingProperty {

	/**
	 * The delivery confirmation of a box, by its display name; the column holds its code.
	 */
	public static final ReadOnlyBoxProperty DELIVERY_CONFIRMATION = new ReadOnlyBoxProperty("DELIVERY_CONFIRMATION",
			"Delivery Confirmation",
			"(SELECT box_confirmation.confirmation_type FROM box_options box_confirmation WHERE box_confirmation.trueid = orders.trueid LIMIT 1)");

	protected ReadOnlyBoxProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, List.class, column);
	}

	/**
	 * The texts the property can hold.
	 * @throws UnsupportedOperationException for a property that is not a read-only box property
	 */
	@NotNull
	public static List<String> allAvailableValuesForReadyOnlyStringProperty(@NotNull ScriptingProperty property) {
		// This is an identity check, so only the DELIVERY_CONFIRMATION constant itself qualifies.
		if (property == DELIVERY_CONFIRMATION) {
			List<String> values = new ArrayList<>();
			for (DeliveryConfirmationType t : DeliveryConfirmationType.values()) {
				// Each value is the toString of a type, which is the same text getQuery matches
				// back to a code.
				values.add(t.toString());
			}
			return values;
		}
		throw new UnsupportedOperationException(String.format("Available value getter not implemented for '%s'", property.name()));
	}

	/**
	 * Display names of delivery confirmations are compared as their codes.
	 */
	@NotNull
	@Override
	public String getQuery(@NotNull String operation, @Nullable Object value) {
		if (this == DELIVERY_CONFIRMATION && value != null) {
			StringBuilder codes = new StringBuilder();
			// The value may be a comma-separated list of display names. Each name is trimmed and
			// matched ignoring case, and names that match no type are dropped. If none match, an
			// empty string is passed on rather than null.
			for (String item : value.toString().split(",")) {
				for (DeliveryConfirmationType t : DeliveryConfirmationType.values()) {
					if (t.toString().equalsIgnoreCase(item.trim())) {
						// Commas go only between codes, so two matching names give "code1,code2".
						codes.append(codes.length() > 0 ? "," : "").append(t.getCode());
					}
				}
			}
			return super.getQuery(operation, codes.toString());
		}
		return super.getQuery(operation, value);
	}
}
