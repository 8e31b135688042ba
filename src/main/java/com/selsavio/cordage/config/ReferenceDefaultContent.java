/*
 * Lists the choices for what an order's reference field is filled with by default. Each constant
 * carries a label, and toString returns that label, so printing a constant shows the label rather
 * than its constant name.
 */
package com.selsavio.cordage.config;

import org.jetbrains.annotations.NotNull;

/**
 * What an order's reference fields are filled with by default.
 */
public enum ReferenceDefaultContent
{
	/**
	 * RegistryKey uses NONE as the default for the second reference field.
	 */
	NONE("None"),
	ORDER_NUMBER("Order Number"),
	PO_NUMBER("PO Number"),
	PRIMARY_ID("Primary ID"),
	CUSTOMER_NUMBER("Customer Number"),
	QUANTITY("Quantity"),
	DESCRIPTION("Description"),
	MESSAGE("Message"),
	CUSTOM_TERMS_AND_CONDITIONS("Custom Terms and Conditions"),
	CUSTOM_1("Custom 1"),
	CUSTOM_2("Custom 2"),
	GIFT("Gift"),
	PARTNO("Part Number"),
	;

	@NotNull
	private final String displayName;

	ReferenceDefaultContent(@NotNull String displayName)
	{
		this.displayName = displayName;
	}

	@Override
	public String toString()
	{
		return displayName;
	}
}
