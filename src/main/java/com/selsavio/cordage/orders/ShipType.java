package com.selsavio.cordage.orders;

import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A shipping service of a shipping module, e.g. "Priority Mail". Two ship types are equal when
 * their names are.
 */
public class ShipType {
	@NotNull
	private final DBString name;
	@NotNull
	private final DBString displayName;
	/**
	 * True for the services a module offers, false for a ship type made up from a name the module
	 * doesn't know.
	 */
	private final boolean predefined;

	/**
	 * The name identifies the type; the display name is only for showing.
	 */
	public ShipType(@NotNull DBString name, @NotNull DBString displayName, boolean predefined) {
		this.name = name;
		this.displayName = displayName;
		this.predefined = predefined;
	}

	/**
	 * A ship type known only by its name, shown as it is named.
	 */
	public ShipType(@NotNull String name) {
		// Not predefined: the type is made from a name rather than offered by a module.
		this(DBString.of(name), DBString.of(name), false);
	}

	@NotNull
	public DBString getName() {
		return name;
	}

	@NotNull
	public DBString getDisplayName() {
		return displayName;
	}

	public boolean isPredefined() {
		return predefined;
	}

	/**
	 * The change choosing this ship type makes to an order instead of just setting the ship type,
	 * or null; ship types of modules that need one override this.
	 */
	@Nullable
	public OrderChange getOrderChange() {
		return null;
	}

	public boolean hasOrderChange() {
		return getOrderChange() != null;
	}

	/**
	 * The ship type of the list with the given name.
	 *
	 * @throws IncompleteDataException when the name is empty or names none of them
	 */
	@NotNull
	public static ShipType getShipType(@NotNull DBString name, @NotNull ShipType[] shipTypes) throws IncompleteDataException {
		// An empty name is reported as a missing ship type, not an unknown one.
		if (name.isEmpty()) {
			throw new IncompleteDataException("The order has no Ship Type.");
		}
		for (ShipType t : shipTypes) {
			// The match ignores case, and the first match in list order wins.
			if (t.name.equalsIgnoreCase(name)) {
				return t;
			}
		}
		throw new IncompleteDataException("Ship Type '" + name + "' is not one this carrier offers.");
	}

	/**
	 * The display names of the ship types; none for null.
	 */
	@NotNull
	public static String[] toDisplayStrings(@Nullable ShipType[] shipTypes) {
		if (shipTypes == null) {
			return new String[0];
		}
		String[] r = new String[shipTypes.length];
		for (int i = 0; i < shipTypes.length; i++) {
			r[i] = shipTypes[i].getDisplayName().toString("");
		}
		return r;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ShipType)) {
			return false;
		}
		// Only the name counts, compared as stored; display name and predefined are ignored, and
		// hashCode follows the same rule.
		return name.equals(((ShipType) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return displayName.toString("");
	}
}
