/*
 * Builds the field descriptions for an order item, each searched in a column under the
 * any_random_item alias. The text helper covers the plain string fields, while quantity, unit
 * price and unit weight get their own converters. The static transformers turn editor text into
 * database types and back; the weight pair reads the weight unit from the settings on every
 * conversion. allFields collects the descriptions in the order the inspector lists them and is
 * built once when the class loads.
 */
package com.selsavio.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;

/**
 * Descriptions of the fields of an order item, searched in the items table (alias
 * any_random_item of {@link OrderSearchSet}).
 */
public class OrderItemFieldDescriptions {

	/** Editor text to a weight in the weight unit of the settings. */
	private static final Transformer weightFromString = new Transformer() {
		// The converter is made inside transform rather than once, so a change to the weight unit
		// in the settings applies to the next edit.
		@Override
		public Object transform(Object o) {
			// Each call creates a DBWeight.FromString for the current unit and hands it the editor
			// value.
			return new DBWeight.FromString(Preferences.getInstance().getWeightUnits()).transform(o);
		}
	};

	/** A weight as editor text in the weight unit of the settings. */
	private static final Transformer weightToString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// Likewise read on each call, so text is always shown in the unit currently set.
			return new DBWeight.ToString(Preferences.getInstance().getWeightUnits(), 2, "").transform(o);
		}
	};

	/**
	 * Editor text to a DBInt: null becomes unset, anything else is trimmed first, so " 3 " is
	 * passed as "3".
	 */
	private static final Transformer intFromString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// The text goes to DBInt.of as it stands after trimming; this transformer does not
			// check whether it is a number.
			return o == null ? DBInt.of() : DBInt.of(o.toString().trim());
		}
	};

	/**
	 * A DBInt back to editor text: null shows as empty.
	 */
	private static final Transformer intToString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// The cast assumes the value is a DBInt, as the quantity property declares.
			return o == null ? "" : ((DBInt) o).toString("");
		}
	};

	/**
	 * A string field whose column lives under the item alias, for example property partNumber with
	 * column code giving any_random_item.code.
	 */
	@NotNull
	private static FieldDescription text(@NotNull String displayName, @NotNull String property, @NotNull String column) {
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setEditorValueClass(String.class)
				.setProperty(property, DBString.class)
				.setDbColumn("any_random_item." + column)
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}

	/**
	 * Uses the settings-based weight converters above instead of fixed units.
	 */
	@NotNull
	public static FieldDescription getUnitWeightFieldDescription() {
		return FieldDescription.builder()
				.setDisplayName("Unit Weight")
				.setToolTip("The weight of one unit of the item")
				.setEditorValueClass(String.class)
				.setProperty("unitWeight", DBWeight.class)
				.setDbColumn("any_random_item.unitweight")
				.setEditorToPropertyTransformers(weightFromString, weightToString)
				.build();
	}

	/**
	 * The condition of the goods (for example new or used), for customs.
	 */
	@NotNull
	public static FieldDescription getConditionFieldDescription() {
		// The column is condition_, written as it stands; the property is condition.
		return FieldDescription.builder()
				.setDisplayName("Condition")
				.setToolTip("The condition of the goods, for customs")
				.setEditorValueClass(String.class)
				.setProperty("condition", DBString.class)
				.setDbColumn("any_random_item.condition_")
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}

	/**
	 * The fields of an item as the order inspector lists them.
	 */
	@NotNull
	public static final FieldDescription[] allFields = {
			text("Part Number", "partNumber", "code"),
			text("Description", "description", "description"),
			FieldDescription.builder()
					.setDisplayName("Quantity")
					.setEditorValueClass(String.class)
					.setProperty("quantity", DBInt.class)
					.setDbColumn("any_random_item.quantity")
					.setEditorToPropertyTransformers(intFromString, intToString)
					.build(),
			FieldDescription.builder()
					.setDisplayName("Unit Price")
					.setEditorValueClass(String.class)
					.setProperty("unitPrice", DBMoney.class)
					.setDbColumn("any_random_item.unitprice")
					.setEditorToPropertyTransformers(DBMoney.fromString, DBMoney.toString)
					.build(),
			getUnitWeightFieldDescription(),
			text("Pick Location", "pickLocation", "picklocation"),
			text("Item ID", "itemId", "itemid"),
			text("URL", "url", "url"),
			text("Country of Origin", "originCountryCode", "origin_country_code"),
			text("Commodity Code", "commodityCode", "commodity_code"),
			text("Schedule B Code", "scheduleBCommodityCode", "scheduleb_commodity_code"),
			getConditionFieldDescription(),
	};
}
