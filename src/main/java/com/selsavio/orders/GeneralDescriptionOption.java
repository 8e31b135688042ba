package com.selsavio.orders;

import org.jetbrains.annotations.NotNull;

/**
 * What the description of goods of a box is when none is entered for it.
 */
public enum GeneralDescriptionOption {
	NONE("Leave empty"),
	ITEM_DESCRIPTIONS("Descriptions of the items in the box");

	@NotNull
	private final String description;

	GeneralDescriptionOption(@NotNull String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// The description doubles as the text shown for the option, so renaming it changes what
		// the user sees.
		return description;
	}
}
