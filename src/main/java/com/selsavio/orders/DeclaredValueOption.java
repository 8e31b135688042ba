package com.selsavio.orders;

import org.jetbrains.annotations.NotNull;

/**
 * What the declared value of a box is when none is entered for it.
 */
public enum DeclaredValueOption {
	NONE("Leave empty"),
	ITEMS_VALUE("Value of the items in the box");

	@NotNull
	private final String description;

	DeclaredValueOption(@NotNull String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// The description doubles as the text shown for the option, so renaming it changes what
		// the user sees.
		return description;
	}
}
