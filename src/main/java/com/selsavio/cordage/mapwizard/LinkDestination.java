package com.selsavio.cordage.mapwizard;

import org.jetbrains.annotations.NotNull;

/**
 * A field of the program that a map fills from a source column, such as an order's ship-to city.
 * A repeatable destination (a line item's part number, for example) can be linked to several
 * columns, one per repeat. Destinations are told apart by name.
 */
public class LinkDestination {

	@NotNull
	private final String name;

	private final int repeatsAllowed;

	/**
	 * @param name the name of the field, shown to the user and used to store links
	 */
	public LinkDestination(@NotNull String name) {
		// One column only, so the destination is not repeatable.
		this(name, 1);
	}

	/**
	 * @param name the name of the field, shown to the user and used to store links
	 * @param repeatsAllowed how many columns the field can be linked to
	 */
	public LinkDestination(@NotNull String name, int repeatsAllowed) {
		this.name = name;
		this.repeatsAllowed = repeatsAllowed;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** @return how many columns the field can be linked to */
	public int getRepeatsAllowed() {
		return repeatsAllowed;
	}

	/** @return true if the field can be linked to more than one column */
	public boolean isRepeatable() {
		// Zero or a negative count also counts as not repeatable.
		return repeatsAllowed > 1;
	}

	@Override
	public boolean equals(Object o) {
		// Only the name counts, so the repeat count plays no part in map lookups or equality.
		return o instanceof LinkDestination && ((LinkDestination) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	@NotNull
	public String toString() {
		return name;
	}
}
