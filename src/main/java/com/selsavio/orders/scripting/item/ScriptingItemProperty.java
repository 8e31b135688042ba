/*
 * Order item properties over the any_random_item alias; the class of each decides both its
 * predicate editor row and how getQuery compares it.
 */
package com.selsavio.orders.scripting.item;

import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.scripting.ScriptingProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A property of the items of an order, searched in the items table (alias any_random_item).
 */
public class ScriptingItemProperty extends ScriptingProperty {

	/**
	 * DBString item properties get an editable row and text conditions such as CONTAINS or IN.
	 */
	public static final ScriptingItemProperty PART_NUMBER = new ScriptingItemProperty("PART_NUMBER", "Part Number", DBString.class, "any_random_item.code");
	public static final ScriptingItemProperty DESCRIPTION = new ScriptingItemProperty("ITEM_DESCRIPTION", "Description", DBString.class, "any_random_item.description");
	/**
	 * QUANTITY, UNIT_PRICE and UNIT_WEIGHT get numeric rows and comparisons; a plain 3 with ==
	 * gives any_random_item.quantity = 3, and unit weights compare in grams.
	 */
	public static final ScriptingItemProperty QUANTITY = new ScriptingItemProperty("ITEM_QUANTITY", "Quantity", DBInt.class, "any_random_item.quantity");
	public static final ScriptingItemProperty UNIT_PRICE = new ScriptingItemProperty("ITEM_UNIT_PRICE", "Unit Price", DBMoney.class, "any_random_item.unitprice");
	public static final ScriptingItemProperty UNIT_WEIGHT = new ScriptingItemProperty("ITEM_UNIT_WEIGHT", "Unit Weight", DBWeight.class, "any_random_item.unitweight");
	public static final ScriptingItemProperty PICK_LOCATION = new ScriptingItemProperty("ITEM_PICK_LOCATION", "Pick Location", DBString.class, "any_random_item.picklocation");

	protected ScriptingItemProperty(@NotNull String name, @NotNull String description, @NotNull Class<?> propertyClass, @NotNull String column) {
		super(name, description, propertyClass, column);
	}

	/**
	 * The item properties, in the order they are offered.
	 */
	@NotNull
	public static List<ScriptingProperty> allProperties() {
		// Static, so this hides rather than overrides ScriptingProperty.allProperties, and
		// ScriptingProperty.findByName searches only the order list; the type witness makes the
		// element type ScriptingProperty to match the return type.
		return Collections.unmodifiableList(Arrays.<ScriptingProperty>asList(
				PART_NUMBER, DESCRIPTION, QUANTITY, UNIT_PRICE, UNIT_WEIGHT, PICK_LOCATION,
				ReadOnlyItemProperty.ORIGIN_COUNTRY));
	}
}
