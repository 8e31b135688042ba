/*
 * Builds the field descriptions for orders that editors and searches use: each pairs a display
 * name with a property, a way to convert between editor values and database types, and either a
 * search column or an accessor. Plain properties name a column under an alias such as orders,
 * ship_to_address or ship_from_address. Values kept in the order's custom fields get an accessor
 * instead and no column. The static fields are built once when the class loads, while the getter
 * methods build a new description on every call. The two boolean transformers are shared with the
 * box descriptions in the same package.
 */
package com.selsavio.orders;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.text.SimpleDateFormat;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Descriptions of the fields of an order: the name shown to the user, how the value is read and
 * written, and the column it is searched in (with the table aliases of {@link OrderSearchSet}).
 */
public class OrderFieldDescriptions {

	/**
	 * Custom field of an order holding whether its postage is hidden on the label.
	 */
	public static final String HIDDEN_POSTAGE_CUSTOM_NAME = "HIDDEN_POSTAGE";
	/**
	 * Custom field of an order holding whether it contains documents only.
	 */
	public static final String DOCUMENTS_ONLY_CUSTOM_NAME = "DOCUMENTS_ONLY";

	/** Editor check box value to a DBBoolean. */
	static final Transformer booleanToDBBoolean = new Transformer() {
		// Null, as from an editor with nothing chosen, becomes an unset DBBoolean rather than
		// false, so the stored flag stays undecided.
		@Override
		public Object transform(Object o) {
			return o == null ? DBBoolean.of() : DBBoolean.of((Boolean) o);
		}
	};

	/** DBBoolean to an editor check box value; unset shows as unchecked. */
	static final Transformer dbBooleanToBoolean = new Transformer() {
		@Override
		public Object transform(Object o) {
			// The null check comes first, so a null value becomes false instead of failing in the
			// cast.
			return o != null && ((DBBoolean) o).booleanValue(false);
		}
	};

	/**
	 * A plain String property with no editor class and no transformers, unlike the other order
	 * fields, which wrap their values in database types.
	 */
	@NotNull
	public static final FieldDescription primaryId = FieldDescription.builder()
			.setDisplayName("Primary ID")
			.setToolTip("The order number the order was imported with")
			.setProperty("id", String.class)
			.setDbColumn("orders.id")
			.build();

	/**
	 * Editor text becomes a DBString through DBString.fromString and goes back to text through a
	 * ToString given an empty string.
	 */
	@NotNull
	public static final FieldDescription sourceField = FieldDescription.builder()
			.setDisplayName("Source")
			.setToolTip("Where the order was imported from")
			.setEditorValueClass(String.class)
			.setProperty("source", DBString.class)
			.setDbColumn("orders.source")
			.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
			.build();

	/**
	 * Stored in the custom field named by Order.CustomNames, so the description has an accessor
	 * and no search column.
	 */
	@NotNull
	public static final FieldDescription poZipCode = customString("PO Zip Code",
			"Zip code of the post office where the mail enters the postal system", Order.CustomNames.PO_ZIP_CODE.getName());

	/**
	 * Uses this class's own custom field name rather than one from Order.CustomNames.
	 */
	@NotNull
	public static final FieldDescription hiddenPostageFieldDescription = customBoolean("Hidden Postage",
			"Do not print the postage amount on the label", HIDDEN_POSTAGE_CUSTOM_NAME);

	/**
	 * Children search columns under the ship_to_address alias, for example ship_to_address.city
	 * for the Ship To City field.
	 */
	@NotNull
	public static final FieldDescription shippingAddressFieldDescription = address("Ship To", "shippingAddress", "ship_to_address");

	/**
	 * Same children as the ship to address, with columns under ship_from_address, for example
	 * ship_from_address.zip.
	 */
	@NotNull
	public static final FieldDescription fromAddressFieldDescription = address("Ship From", "fromAddress", "ship_from_address");

	/**
	 * The address with one child description per visible address field, in the order company,
	 * first name, last name, address line 1, address line 2, city, state, zip, country, phone,
	 * email and residential.
	 */
	@NotNull
	private static FieldDescription address(@NotNull String displayName, @NotNull String property, @NotNull String tableAlias) {
		// The parent carries the whole OrderAddress as its property and sets no column; only the
		// children are searchable. Residential is built inline because it is a DBBoolean with the
		// check box transformers, not text.
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setProperty(property, OrderAddress.class)
				.setChildren(
						addressLine(displayName, "Company", "company", tableAlias),
						addressLine(displayName, "First Name", "nameFirst", tableAlias),
						addressLine(displayName, "Last Name", "nameLast", tableAlias),
						addressLine(displayName, "Address", "address1", tableAlias),
						addressLine(displayName, "Address 2", "addressApt", "address2", tableAlias),
						addressLine(displayName, "City", "city", tableAlias),
						addressLine(displayName, "State", "state", tableAlias),
						addressLine(displayName, "Zip", "zip", tableAlias),
						addressLine(displayName, "Country", "countryString", "country", tableAlias),
						addressLine(displayName, "Phone", "phone", tableAlias),
						addressLine(displayName, "Email", "email", tableAlias),
						FieldDescription.builder()
								.setDisplayName(displayName + " Residential")
								.setEditorValueClass(Boolean.class)
								.setProperty("residential", DBBoolean.class)
								.setDbColumn(tableAlias + ".residential")
								.setEditorToPropertyTransformers(booleanToDBBoolean, dbBooleanToBoolean)
								.build())
				.build();
	}

	/**
	 * For fields whose property and column share a name, for example city giving the column
	 * tableAlias.city.
	 */
	@NotNull
	private static FieldDescription addressLine(@NotNull String address, @NotNull String name, @NotNull String property, @NotNull String tableAlias) {
		return addressLine(address, name, property, property, tableAlias);
	}

	/**
	 * Used directly where the names differ: addressApt is searched in address2 and countryString
	 * in country.
	 */
	@NotNull
	private static FieldDescription addressLine(@NotNull String address, @NotNull String name, @NotNull String property,
			@NotNull String column, @NotNull String tableAlias) {
		// The display name joins the address name and the field name with a space, so Ship From
		// and Zip give Ship From Zip.
		return FieldDescription.builder()
				.setDisplayName(address + " " + name)
				.setEditorValueClass(String.class)
				.setProperty(property, DBString.class)
				.setDbColumn(tableAlias + "." + column)
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}

	/**
	 * A text kept in a custom field of the order.
	 */
	@NotNull
	private static FieldDescription customString(@NotNull String displayName, @Nullable String toolTip, @NotNull final String customName) {
		// The accessor reads and writes the named custom field, since no order property holds the
		// value.
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setToolTip(toolTip)
				.setEditorValueClass(String.class)
				.setProperty(customName, DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						// Wraps whatever text the custom field holds, including none, in a
						// DBString.
						return DBString.of(target.getCustom(customName));
					}

					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						// A null or empty value passes null to setCustom, so clearing the editor
						// never stores an empty string.
						target.setCustom(customName, value == null || value.isEmpty() ? null : value.toString());
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}

	/**
	 * A yes/no flag kept in a custom field of the order.
	 */
	@NotNull
	private static FieldDescription customBoolean(@NotNull String displayName, @Nullable String toolTip, @NotNull final String customName) {
		// Same shape as customString, but with DBBoolean values and the check box transformers.
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setToolTip(toolTip)
				.setEditorValueClass(Boolean.class)
				.setProperty(customName, DBBoolean.class)
				.setAccessor(new ValueAccessor<DBBoolean, Order>() {
					@NotNull
					@Override
					public DBBoolean getValue(@NotNull Order target) {
						// The stored text is handed back to DBBoolean.of, the counterpart of the
						// toString used by setValue.
						return DBBoolean.of(target.getCustom(customName));
					}

					@Override
					public void setValue(@NotNull Order target, @Nullable DBBoolean value) {
						// Null or unset passes null to setCustom; a set value is stored as its
						// toString text.
						target.setCustom(customName, value == null || !value.isSet() ? null : value.toString());
					}
				})
				.setEditorToPropertyTransformers(booleanToDBBoolean, dbBooleanToBoolean)
				.build();
	}

	/**
	 * Built anew on each call, unlike the static descriptions above.
	 */
	@NotNull
	public static FieldDescription getShipViaFieldDescription() {
		return FieldDescription.builder()
				.setDisplayName("Ship Via")
				.setEditorValueClass(String.class)
				.setProperty("shipVia", DBString.class)
				.setDbColumn("orders.shipvia")
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}

	/**
	 * The custom field name comes from Order.CustomNames.GIFT, whereas Documents Only uses this
	 * class's constant.
	 */
	@NotNull
	public static FieldDescription getGiftFieldDescription() {
		return customBoolean("Gift", "The order is a gift", Order.CustomNames.GIFT.getName());
	}

	@NotNull
	public static FieldDescription getDocumentsOnlyFieldDescription() {
		return customBoolean("Documents Only", "The shipment contains documents only", DOCUMENTS_ONLY_CUSTOM_NAME);
	}

	@NotNull
	public static FieldDescription getInvoiceNumberFieldDescription() {
		return customString("Invoice #", "The invoice number for your records", Order.CustomNames.INVOICE_NUMBER.getName());
	}

	/**
	 * The content type of the order, else the default content type of the settings; editing it
	 * sets the order's own content type.
	 */
	@NotNull
	public static FieldDescription getEffectiveContentTypeFieldDescription() {
		// Reading and writing go to different places: getValue asks CoreOrderService for the
		// effective value, while setValue writes only the CONTENT_TYPE custom field. Offered
		// values come from ContentType.all.
		return FieldDescription.builder()
				.setDisplayName("Content Type")
				.setToolTip("What the shipment contains, for the customs form")
				.setEditorValueClass(String.class)
				.setProperty("effectiveContentType", DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						// After setValue clears the field with null, reading comes back through
						// CoreOrderService again rather than as empty.
						return CoreOrderService.getEffectiveContentType(target);
					}

					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						// Empty text passes null, the same rule as customString.
						target.setCustom(Order.CustomNames.CONTENT_TYPE, value == null || value.isEmpty() ? null : value.toString());
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(ContentType.all.toDBStrings(), DBString.of(""), false)
				.build();
	}

	/**
	 * The day the order is to ship, when it ships later than today.
	 */
	@NotNull
	public static FieldDescription getEffectiveFutureShipTimeFieldDescription() {
		// Both directions use the pattern MM/dd/yyyy, so text is parsed and printed alike; the
		// value is a DBLong searched in orders.futureshiptime. Each call creates its own two
		// formatters.
		return FieldDescription.builder()
				.setDisplayName("Future Ship Date")
				.setToolTip("The date the order is going to ship, MM/dd/yyyy")
				.setEditorValueClass(String.class)
				.setProperty("futureShipTime", DBLong.class)
				.setDbColumn("orders.futureshiptime")
				.setEditorToPropertyTransformers(new DBLong.StringToDate(new SimpleDateFormat("MM/dd/yyyy")),
						new DBLong.DateToString(new SimpleDateFormat("MM/dd/yyyy"), ""))
				.build();
	}
}
