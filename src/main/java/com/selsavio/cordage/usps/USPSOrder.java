/*
 * Reads and writes an order's bypass-address-validation flag through its custom field, and
 * describes that flag as an editable Boolean field whose accessor wraps each target order in a new
 * USPSOrder.
 */
package com.selsavio.cordage.usps;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The USPS options of an order, kept in its custom fields.
 */
public class USPSOrder {
	public static final String BYPASS_ADDRESS_VALIDATION = "USPS_BYPASS_ADDRESS_VALIDATION";

	@NotNull
	private final Order order;

	public USPSOrder(@NotNull Order order) {
		this.order = order;
	}

	/** Whether the label is made without USPS checking the address; false when not set. */
	public boolean isEffectiveBypassAddressValidation() {
		// parseBoolean gives true only for "true" in any letter case; null or any other text reads
		// as false.
		return Boolean.parseBoolean(order.getCustom(BYPASS_ADDRESS_VALIDATION));
	}

	public void setBypassAddressValidation(boolean bypass) {
		// Only true is stored; false sets the field to null, so a cleared flag and one never set
		// read alike.
		order.setCustom(BYPASS_ADDRESS_VALIDATION, bypass ? String.valueOf(true) : null);
	}

	@NotNull
	public static FieldDescription getEffectiveBypassAddressValidationFieldDescription() {
		return FieldDescription.builder()
				.setDisplayName("Bypass Address Validation")
				.setEditorValueClass(Boolean.class)
				.setProperty("effectiveBypassAddressValidation", Boolean.class)
				.setAccessor(new ValueAccessor<Boolean, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable Boolean value) {
						// A null value from the editor counts as false.
						new USPSOrder(target).setBypassAddressValidation(Boolean.TRUE.equals(value));
					}

					@NotNull
					@Override
					public Boolean getValue(@NotNull Order target) {
						return new USPSOrder(target).isEffectiveBypassAddressValidation();
					}
				})
				.build();
	}
}
