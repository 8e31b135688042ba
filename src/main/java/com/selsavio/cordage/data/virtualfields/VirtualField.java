/*
 * Maps each named order column to the code that reads or works out its value from an Order, for
 * two uses: getValueFrom returns the value the orders table shows, and getExportValue turns a
 * value into export text. Each constant overrides value; the line item fields also override
 * itemValue, and their order value is joinItems, which gathers the per-item values into one
 * comma-separated string without repeats. The default exportText tries the item value first, then
 * the weight fields in the export's unit, then the order value, and writes a Boolean as Yes or No.
 * Constants that need other export wording override exportText. The static helpers turn the
 * database wrapper types into text, giving empty strings for missing values.
 */
package com.selsavio.cordage.data.virtualfields;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The fields of an order that are shown in the orders table and exported by export maps: the
 * order's own values, values of its addresses, boxes and items, and values worked out from them.
 * Each field has a name shown to the user; export maps name their order fields by it.
 */
public enum VirtualField {
	/**
	 * The issue mask is given as the text String.valueOf makes of it, not broken into separate
	 * issues.
	 */
	ORDER_ISSUES("Order Issues") {
		@Override
		Object value(@NotNull Order o) {
			return String.valueOf(o.getIssueMask());
		}
	},
	HAS_SHIPPED("Shipped") {
		@Override
		Object value(@NotNull Order o) {
			return o.hasShipped();
		}
	},
	/**
	 * A null ID becomes the empty string so the field always yields text.
	 */
	PRIMARY_ID("Primary ID") {
		@Override
		Object value(@NotNull Order o) {
			return o.getId() == null ? "" : o.getId();
		}
	},
	ORDER_NUMBER("Order Number") {
		@Override
		Object value(@NotNull Order o) {
			return o.getOrderNumberEffective().toString("");
		}
	},
	SHIP_TO_COMPANY("Ship To Company") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getCompany());
		}
	},
	/**
	 * Same value as SHIP_TO_NAME, under another display name.
	 */
	SHIP_TO("Ship To") {
		@Override
		Object value(@NotNull Order o) {
			return fullName(o.getShippingAddress());
		}
	},
	SHIP_TO_EMAIL("Ship To E-mail") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getEmail());
		}
	},
	SHIP_TO_ADDRESS_1("Ship To Address 1") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getAddress1());
		}
	},
	SHIP_TO_ADDRESS_2("Ship To Address 2") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getAddressApt());
		}
	},
	SHIP_TO_CITY("Ship To City") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getCity());
		}
	},
	SHIP_TO_STATE("Ship To State") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getState());
		}
	},
	SHIP_TO_ZIP("Ship To Zip") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getZip());
		}
	},
	SHIP_TO_COUNTRY("Ship To Country") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getCountryString());
		}
	},
	SHIP_TO_PHONE("Ship To Phone") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippingAddress().getPhone());
		}
	},
	SHIP_TO_NAME("Ship To Name") {
		@Override
		Object value(@NotNull Order o) {
			return fullName(o.getShippingAddress());
		}
	},
	/**
	 * Same value as BILL_TO_NAME, under another display name.
	 */
	BILL_TO("Bill To") {
		@Override
		Object value(@NotNull Order o) {
			return fullName(o.getBillingAddress());
		}
	},
	BILL_TO_PHONE("Bill To Phone") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getPhone());
		}
	},
	BILL_TO_ZIP("Bill To Zip") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getZip());
		}
	},
	BILL_TO_COMPANY("Bill To Company") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getCompany());
		}
	},
	BILL_TO_NAME("Bill To Name") {
		@Override
		Object value(@NotNull Order o) {
			return fullName(o.getBillingAddress());
		}
	},
	BILL_TO_ADDRESS_1("Bill To Address 1") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getAddress1());
		}
	},
	BILL_TO_ADDRESS_2("Bill To Address 2") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getAddressApt());
		}
	},
	BILL_TO_CITY("Bill To City") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getCity());
		}
	},
	BILL_TO_STATE("Bill To State") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getState());
		}
	},
	BILL_TO_COUNTRY("Bill To Country") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getCountryString());
		}
	},
	BILL_TO_EMAIL("Bill To E-mail") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getBillingAddress().getEmail());
		}
	},
	/**
	 * The order, import and ship date fields each format one stored date with DATE_TIME, DATE_ONLY
	 * or TIME_ONLY, passing the empty string as the fallback text.
	 */
	ORDER_DATE("Order Date") {
		@Override
		Object value(@NotNull Order o) {
			return o.getOrderDBDate().toString(DATE_TIME, "");
		}
	},
	ORDER_DATE_DATE_ONLY("Order Date (Date Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getOrderDBDate().toString(DATE_ONLY, "");
		}
	},
	ORDER_DATE_TIME_ONLY("Order Date (Time Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getOrderDBDate().toString(TIME_ONLY, "");
		}
	},
	/**
	 * Yes or No follows whether the order is in the default namespace.
	 */
	IS_ALREADY_IMPORTED("Already Imported") {
		@Override
		Object value(@NotNull Order o) {
			return o.isDefaultNamespace() ? "Yes" : "No";
		}
	},
	IMPORT_DATE("Import Date") {
		@Override
		Object value(@NotNull Order o) {
			return o.getImportDBDate().toString(DATE_TIME, "");
		}
	},
	IMPORT_DATE_DATE_ONLY("Import Date (Date Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getImportDBDate().toString(DATE_ONLY, "");
		}
	},
	IMPORT_DATE_TIME_ONLY("Import Date (Time Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getImportDBDate().toString(TIME_ONLY, "");
		}
	},
	SHIP_DATE("Ship Date") {
		@Override
		Object value(@NotNull Order o) {
			return o.getShipDBDate().toString(DATE_TIME, "");
		}
	},
	/**
	 * The future ship time is held as epoch seconds; dateOf turns it into a date and only the date
	 * part is shown.
	 */
	FUTURE_SHIP_DATE("Future Ship Date") {
		@Override
		Object value(@NotNull Order o) {
			return dateOf(o.getFutureShipTime()).toString(DATE_ONLY, "");
		}
	},
	SHIP_DATE_DATE_ONLY("Ship Date (Date Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getShipDBDate().toString(DATE_ONLY, "");
		}
	},
	SHIP_DATE_TIME_ONLY("Ship Date (Time Only)") {
		@Override
		Object value(@NotNull Order o) {
			return o.getShipDBDate().toString(TIME_ONLY, "");
		}
	},
	SHIP_VIA("Ship Via") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShipVia());
		}
	},
	SHIP_TYPE("Ship Type") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShipType());
		}
	},
	/**
	 * Carrier and type are joined by a space and trimmed, so a carrier "X" with an empty type
	 * gives "X", not "X ".
	 */
	SHIPPING_METHOD("Shipping Method") {
		@Override
		Object value(@NotNull Order o) {
			return (text(o.getShipVia()) + " " + text(o.getShipType())).trim();
		}
	},
	SHIPPED_WITH_ACCOUNT("Shipped With Account") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getShippedWithAccount());
		}
	},
	/**
	 * Asks the ship handler which module ships this order and uses that module's name.
	 */
	SHIPPER("Shipper") {
		@Override
		Object value(@NotNull Order o) {
			return CoreShipHandler.getShippingModuleForOrder(o).getShipName();
		}
	},
	/**
	 * Only the first box's confirmation counts; see confirmationOf.
	 */
	DELIVERY_CONFIRMATION("Delivery Confirmation") {
		@Override
		Object value(@NotNull Order o) {
			return confirmationOf(o).toString();
		}
	},
	/**
	 * True only for exactly SIGNATURE_REQUIRED; an adult signature gives No here and Yes in
	 * ADULT_SIGNATURE_REQUIRED.
	 */
	SIGNATURE_REQUIRED("Signature Required") {
		@Override
		Object value(@NotNull Order o) {
			return confirmationOf(o) == DeliveryConfirmationType.SIGNATURE_REQUIRED ? "Yes" : "No";
		}
	},
	ADULT_SIGNATURE_REQUIRED("Adult Signature Required") {
		@Override
		Object value(@NotNull Order o) {
			return confirmationOf(o) == DeliveryConfirmationType.ADULT_SIGNATURE_REQUIRED ? "Yes" : "No";
		}
	},
	BOX_COUNT("Box Count") {
		@Override
		Object value(@NotNull Order o) {
			return o.getBoxes().length;
		}
	},
	/**
	 * The order value is the quantity count of all items; an item export row gets that item's own
	 * quantity, with 0 as the fallback.
	 */
	ITEM_COUNT("Item Count") {
		@Override
		Object value(@NotNull Order o) {
			return o.getItemQuantityCount();
		}

		@Nullable
		@Override
		Object itemValue(@NotNull OrderItem item) {
			return item.getQuantity().intValue(0);
		}
	},
	/**
	 * Amount and currency of each money value are separate fields; see amount and currency.
	 */
	TOTAL("Total") {
		@Override
		Object value(@NotNull Order o) {
			return amount(o.getTotal());
		}
	},
	TOTAL_CURRENCY("Total Currency") {
		@Override
		Object value(@NotNull Order o) {
			return currency(o.getTotal());
		}
	},
	SHIP_COST("Ship Cost") {
		@Override
		Object value(@NotNull Order o) {
			return amount(o.getEffectiveShipCost());
		}
	},
	SHIP_COST_CURRENCY("Ship Cost Currency") {
		@Override
		Object value(@NotNull Order o) {
			return currency(o.getEffectiveShipCost());
		}
	},
	TO_SHIP("To Ship") {
		@Override
		Object value(@NotNull Order o) {
			return o.hasToShip();
		}
	},
	VALIDATED("Validated") {
		@Override
		Object value(@NotNull Order o) {
			return o.getShippingAddress().getValidated().isTrue();
		}
	},
	CALCULATED_WEIGHT("Calculated Weight") {
		@Override
		Object value(@NotNull Order o) {
			return calculatedWeight(o);
		}
	},
	OVERRIDE_WEIGHT("Override Weight") {
		@Override
		Object value(@NotNull Order o) {
			return overrideWeight(o);
		}
	},
	/**
	 * Uses the box weights when any is set, else the calculated weight, always in pounds whatever
	 * the user's units.
	 */
	WHOLE_POUNDS_WEIGHT("Whole Pounds Weight") {
		@Override
		Object value(@NotNull Order o) {
			DBWeight w = effectiveWeight(o);
			if (!w.isSet()) return "";
			// ROUND_DOWN cuts off the fraction, so 2.75 lb gives "2".
			return w.getValue(DBWeight.Unit.LBS).setScale(0, BigDecimal.ROUND_DOWN).toPlainString();
		}
	},
	OUNCES_ABOVE_WHOLE_POUNDS_WEIGHT("Ounces Above Whole Pounds") {
		@Override
		Object value(@NotNull Order o) {
			DBWeight w = effectiveWeight(o);
			if (!w.isSet()) return "";
			BigDecimal pounds = w.getValue(DBWeight.Unit.LBS);
			// The fraction is what the whole pounds left out: 2.75 lb leaves 0.75.
			BigDecimal fraction = pounds.subtract(pounds.setScale(0, BigDecimal.ROUND_DOWN));
			// Times 16 gives ounces, rounded half up to one place: 0.75 gives 12.00, written
			// "12.0"; 0.1 gives "1.6".
			return fraction.multiply(new BigDecimal(16)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString();
		}
	},
	PO_NUMBER("PO Number") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getPoNumber());
		}
	},
	INVOICE_NUMBER("Invoice Number") {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.CustomNames.INVOICE_NUMBER.getName());
		}
	},
	/**
	 * Taken from the first box that has a non-empty value; later boxes are ignored.
	 */
	REFERENCE_1("Reference 1") {
		@Override
		Object value(@NotNull Order o) {
			return boxCustom(o, OrderBox.CustomNames.REFERENCE_1.getName());
		}
	},
	REFERENCE_2("Reference 2") {
		@Override
		Object value(@NotNull Order o) {
			return boxCustom(o, OrderBox.CustomNames.REFERENCE_2.getName());
		}
	},
	/**
	 * The display name is Order's label for numeric custom field 0, worked out when the enum
	 * loads, so forDisplayName finds this field only under that label.
	 */
	CUSTOM_FIELD_1(Order.getNumericCustomFieldLabel(0)) {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.getNumericCustomFieldName(0));
		}
	},
	CUSTOM_FIELD_2(Order.getNumericCustomFieldLabel(1)) {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.getNumericCustomFieldName(1));
		}
	},
	CUSTOM_FIELD_3(Order.getNumericCustomFieldLabel(2)) {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.getNumericCustomFieldName(2));
		}
	},
	CUSTOM_FIELD_4(Order.getNumericCustomFieldLabel(3)) {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.getNumericCustomFieldName(3));
		}
	},
	CUSTOM_FIELD_5(Order.getNumericCustomFieldLabel(4)) {
		@Override
		Object value(@NotNull Order o) {
			return custom(o, Order.getNumericCustomFieldName(4));
		}
	},
	SOURCE("Source") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getSource());
		}
	},
	STORE("Store") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getStoreId());
		}
	},
	STATUS("Status") {
		@Override
		Object value(@NotNull Order o) {
			return o.hasShipped() ? "Shipped" : "Not Shipped";
		}
	},
	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so any other stored text, empty
	 * included, gives No.
	 */
	GIFT("Gift") {
		@Override
		Object value(@NotNull Order o) {
			return Boolean.parseBoolean(custom(o, Order.CustomNames.GIFT.getName())) ? "Yes" : "No";
		}
	},
	BILLED_SHIP_COST("Billed Ship Cost") {
		@Override
		Object value(@NotNull Order o) {
			return amount(o.getBilledShipCost());
		}
	},
	BILLED_SHIP_COST_CURRENCY("Billed Ship Cost Currency") {
		@Override
		Object value(@NotNull Order o) {
			return currency(o.getBilledShipCost());
		}
	},
	/**
	 * The sum of the boxes' insured values; see insuredValue.
	 */
	INSURANCE_VALUE("Insurance Value") {
		@Override
		Object value(@NotNull Order o) {
			return amount(insuredValue(o));
		}
	},
	INSURANCE_VALUE_CURRENCY("Insurance Value Currency") {
		@Override
		Object value(@NotNull Order o) {
			return currency(insuredValue(o));
		}
	},
	/**
	 * The table gets a Boolean, while exports write Insured or Not Insured in place of the default
	 * Yes or No.
	 */
	THIRD_PARTY_INSURANCE_STATUS("Third Party Insurance Status") {
		@Override
		Object value(@NotNull Order o) {
			return !insuranceTransactionIds(o).isEmpty();
		}

		@NotNull
		@Override
		String exportText(@NotNull Order o, @Nullable OrderItem item, @NotNull DBWeight.Unit units) {
			return insuranceTransactionIds(o).isEmpty() ? "Not Insured" : "Insured";
		}
	},
	/**
	 * The table shows only whether any id exists; exports write the ids themselves, each once,
	 * joined by commas.
	 */
	THIRD_PARTY_INSURANCE_ID("Third Party Insurance ID") {
		@Override
		Object value(@NotNull Order o) {
			return !insuranceTransactionIds(o).isEmpty();
		}

		@NotNull
		@Override
		String exportText(@NotNull Order o, @Nullable OrderItem item, @NotNull DBWeight.Unit units) {
			return join(insuranceTransactionIds(o));
		}
	},
	PRINT_STATUS("Print Status") {
		@Override
		Object value(@NotNull Order o) {
			DBDate printed = o.getPrintDate();
			// A set print date gives "Printed " followed by its date and time; an unset one gives
			// "Not Printed".
			return printed.isSet() ? "Printed " + printed.toString(DATE_TIME, "") : "Not Printed";
		}
	},
	MESSAGE("Message") {
		@Override
		Object value(@NotNull Order o) {
			return text(o.getMessage());
		}
	},
	/**
	 * As in the other item fields, the order value joins the distinct non-empty item values, while
	 * an item export row gets only that item's value.
	 */
	PRODUCT_DESCRIPTIONS("Product Descriptions") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			return text(item.getEffectiveDescription());
		}
	},
	PART_NUMBERS("Part Numbers") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			return text(item.getPartNumber());
		}
	},
	PICK_LOCATIONS("Pick Locations") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			return text(item.getEffectivePickLocation());
		}
	},
	PRODUCT_URL("Product URL") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			return text(item.getUrl());
		}
	},
	PRODUCT_CONDITION("Product Condition") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			return text(item.getCondition());
		}
	},
	TRACKING_NUMBERS("Tracking Numbers") {
		@Override
		Object value(@NotNull Order o) {
			// A LinkedHashSet keeps each tracking number once, in box order; boxes with an empty
			// number add nothing.
			Set<String> numbers = new LinkedHashSet<String>();
			for (OrderBox box : o.getBoxes()) {
				if (box.getTrackingNumber().isNotEmpty()) {
					numbers.add(box.getTrackingNumber().toString());
				}
			}
			return join(numbers);
		}
	},
	PRODUCT_PRICE("Product Price") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			// The unit price, not the price times the quantity.
			return amount(item.getEffectiveUnitPrice());
		}
	},
	PRODUCT_WEIGHT("Product Weight") {
		@Override
		Object value(@NotNull Order o) {
			return joinItems(o);
		}

		@Override
		Object itemValue(@NotNull OrderItem item) {
			// The table uses the user's display units; exportText below uses the export's unit
			// instead.
			return weightText(item.getEffectiveUnitWeight(), displayUnits());
		}

		@NotNull
		@Override
		String exportText(@NotNull Order o, @Nullable OrderItem item, @NotNull DBWeight.Unit units) {
			if (item != null) {
				return weightText(item.getEffectiveUnitWeight(), units);
			}
			// Each distinct weight text is kept once, in item order; unlike joinItems, an empty
			// text is not dropped.
			Set<String> weights = new LinkedHashSet<String>();
			for (OrderItem i : o.getItems()) {
				weights.add(weightText(i.getEffectiveUnitWeight(), units));
			}
			return join(weights);
		}
	};

	/** Pattern of dates with time, as shown to the user. */
	@NotNull
	public static final String DATE_TIME_DISPLAY_FORMAT = "MM/dd/yyyy hh:mm a";

	/**
	 * Built once and shared by all constants; Joda formatters are immutable and thread-safe.
	 */
	@NotNull
	private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern(DATE_TIME_DISPLAY_FORMAT);
	@NotNull
	private static final DateTimeFormatter DATE_ONLY = DateTimeFormat.forPattern("MM/dd/yyyy");
	@NotNull
	private static final DateTimeFormatter TIME_ONLY = DateTimeFormat.forPattern("hh:mm a");

	/** Name of the box custom field holding the third party insurance transaction id. */
	@NotNull
	private static final String INSURANCE_TRANSACTION_ID = "SS_TRANSACTION_ID";

	/**
	 * Also the key forDisplayName looks up, so renaming it changes which export maps find the
	 * field.
	 */
	@NotNull
	private final String displayName;

	VirtualField(@NotNull String displayName) {
		this.displayName = displayName;
	}

	/** @return the name of the field shown to the user */
	@NotNull
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param o an order
	 * @return the value of the field for the order, as shown in the orders table
	 */
	@Nullable
	public Object getValueFrom(@NotNull Order o) {
		// Values are of mixed types: Strings for most fields, a Boolean for the insurance status
		// and ID fields, an Integer for the box count.
		return value(o);
	}

	/**
	 * @param o an order
	 * @param item the line item of an export row, null for a row of the whole order
	 * @param units the unit weights are written in
	 * @return the value of the field as written by an export: the line item's own value for the
	 *      fields of line items when an item is given
	 */
	@NotNull
	public String getExportValue(@NotNull Order o, @Nullable OrderItem item, @NotNull DBWeight.Unit units) {
		// Constants that override exportText bypass the default item, weight and order order of
		// lookup.
		return exportText(o, item, units);
	}

	/**
	 * @param displayName a field name
	 * @return the field with the name, null if there is none
	 */
	@Nullable
	public static VirtualField forDisplayName(@Nullable String displayName) {
		// Linear scan in declaration order; the first equal name wins, and a null name finds none
		// because equals(null) is false.
		for (VirtualField f : values()) {
			if (f.displayName.equals(displayName)) {
				return f;
			}
		}
		return null;
	}

	abstract Object value(@NotNull Order o);

	/** @return the value of the field for one line item; null for fields that are not item fields */
	@Nullable
	Object itemValue(@NotNull OrderItem item) {
		// Null marks a field that is not an item field, which makes exportText go on to the weight
		// and order values.
		return null;
	}

	@NotNull
	String exportText(@NotNull Order o, @Nullable OrderItem item, @NotNull DBWeight.Unit units) {
		Object v = null;
		// On an item row an item field answers from that item alone: ITEM_COUNT for an item of
		// quantity 3 writes "3", not the order's count.
		if (item != null) {
			v = itemValue(item);
		}
		// The weight fields come next so they are written in the export's unit rather than the
		// display units their table values use.
		if (v == null) {
			v = weightFieldValue(o, units);
		}
		// Every other field, and every field on a row without an item, falls back to the table
		// value.
		if (v == null) {
			v = value(o);
		}
		if (v instanceof Boolean) {
			// A Boolean true is written "Yes" and false "No".
			return ((Boolean) v) ? "Yes" : "No";
		}
		return v == null ? "" : v.toString();
	}

	/** The weight fields in the unit of an export; null for other fields. */
	@Nullable
	private String weightFieldValue(@NotNull Order o, @NotNull DBWeight.Unit units) {
		// Only the two weight fields answer here; every other constant gets null and falls through
		// in exportText.
		switch (this) {
			case CALCULATED_WEIGHT:
				return weightText(calculatedWeightOf(o), units);
			case OVERRIDE_WEIGHT:
				return weightText(overrideWeightOf(o), units);
			default:
				return null;
		}
	}

	@NotNull
	String joinItems(@NotNull Order o) {
		// Null and empty item values are dropped and repeats kept once, in first-seen order:
		// descriptions "Cap", "", "Cap", "Mug" give "Cap, Mug".
		Set<String> values = new LinkedHashSet<String>();
		for (OrderItem item : o.getItems()) {
			Object v = itemValue(item);
			if (v != null && !v.toString().isEmpty()) {
				values.add(v.toString());
			}
		}
		return join(values);
	}

	@NotNull
	static String join(@NotNull Set<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			// The separator goes only between values, so one value gets none and an empty set
			// gives "".
			if (sb.length() > 0) sb.append(", ");
			sb.append(v);
		}
		return sb.toString();
	}

	@NotNull
	static String text(@Nullable DBString s) {
		// Null gives the empty string, which is also the fallback passed to toString.
		return s == null ? "" : s.toString("");
	}

	/** @return the first and last name of an address, separated by a space */
	@NotNull
	static String fullName(@NotNull OrderAddress address) {
		String first = text(address.getNameFirst()).trim();
		String last = text(address.getNameLast()).trim();
		// Example: first "A" with empty last gives "A"; both set give "A B"; both empty give "".
		return first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
	}

	@NotNull
	static String amount(@NotNull DBMoney m) {
		// An unset amount gives "" rather than a zero.
		return m.isSet() ? m.getAmountString() : "";
	}

	@NotNull
	static String currency(@NotNull DBMoney m) {
		// Needs both a set value and a currency code; otherwise "".
		return m.isSet() && m.getCurrencyCode() != null ? m.getCurrencyCode() : "";
	}

	@NotNull
	static String custom(@NotNull Order o, @NotNull String name) {
		String v = o.getCustom(name);
		// A missing custom field gives "".
		return v == null ? "" : v;
	}

	/** @return a custom field of the first box that has it set */
	@NotNull
	static String boxCustom(@NotNull Order o, @NotNull String name) {
		for (OrderBox box : o.getBoxes()) {
			String v = box.getCustom(name);
			if (v != null && !v.isEmpty()) {
				return v;
			}
		}
		return "";
	}

	@NotNull
	static DBDate dateOf(@NotNull DBLong epochSeconds) {
		// Seconds times 1000 gives the milliseconds java.util.Date takes; the 1000L keeps the
		// product in long arithmetic.
		return epochSeconds.isSet() ? DBDate.of(new java.util.Date(epochSeconds.longValue() * 1000L)) : DBDate.of();
	}

	/** @return the delivery confirmation of the first box, NOT_SET for an order without boxes */
	@NotNull
	static DeliveryConfirmationType confirmationOf(@NotNull Order o) {
		OrderBox[] boxes = o.getBoxes();
		// Only the first box is read; an order with several boxes shows the first box's
		// confirmation.
		return boxes.length == 0 ? DeliveryConfirmationType.NOT_SET : boxes[0].getShipOptions().getConfirmationType();
	}

	@NotNull
	static DBMoney insuredValue(@NotNull Order o) {
		// Starts from DBMoney.of() and folds in each box's insured value with sumOrNonEmpty, in
		// box order.
		DBMoney sum = DBMoney.of();
		for (OrderBox box : o.getBoxes()) {
			sum = sum.sumOrNonEmpty(box.getInsuredValue());
		}
		return sum;
	}

	@NotNull
	static Set<String> insuranceTransactionIds(@NotNull Order o) {
		// Each non-empty id is kept once, in box order, so two boxes with the same id give one
		// entry.
		Set<String> ids = new LinkedHashSet<String>();
		for (OrderBox box : o.getBoxes()) {
			String id = box.getCustom(INSURANCE_TRANSACTION_ID);
			if (id != null && !id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	@NotNull
	static DBWeight.Unit displayUnits() {
		// Read from Preferences on each call, so a change of units shows the next time values are
		// read.
		return Preferences.getInstance().getWeightUnits();
	}

	@NotNull
	static String weightText(@NotNull DBWeight w, @NotNull DBWeight.Unit units) {
		return w.toStringWithUnitDecimals(units, "");
	}

	/** @return the sum of the items' weights: each item's unit weight, or its product's, times its quantity */
	@NotNull
	static DBWeight calculatedWeightOf(@NotNull Order o) {
		// Starts unset and takes the first set weight as it is, so items 1.5 lb, unset and 2 lb
		// give 3.5 lb, and items without any weight leave the sum unset.
		DBWeight sum = DBWeight.of();
		for (OrderItem item : o.getItems()) {
			DBWeight w = item.getTotalEffectiveWeight();
			if (w.isSet()) {
				sum = sum.isSet() ? sum.plus(w) : w;
			}
		}
		return sum;
	}

	/** @return the sum of the weights set on the boxes */
	@NotNull
	static DBWeight overrideWeightOf(@NotNull Order o) {
		// Works as calculatedWeightOf does, over the box weights.
		DBWeight sum = DBWeight.of();
		for (OrderBox box : o.getBoxes()) {
			DBWeight w = box.getWeight();
			if (w.isSet()) {
				sum = sum.isSet() ? sum.plus(w) : w;
			}
		}
		return sum;
	}

	/** @return the box weights when set, else the calculated weight */
	@NotNull
	static DBWeight effectiveWeight(@NotNull Order o) {
		// One set box weight is enough for the result to come from the boxes; boxes without a
		// weight then add nothing and the item weights are ignored.
		DBWeight override = overrideWeightOf(o);
		return override.isSet() ? override : calculatedWeightOf(o);
	}

	@NotNull
	static String calculatedWeight(@NotNull Order o) {
		// In display units; the export uses weightFieldValue with its own unit.
		return weightText(calculatedWeightOf(o), displayUnits());
	}

	@NotNull
	static String overrideWeight(@NotNull Order o) {
		return weightText(overrideWeightOf(o), displayUnits());
	}
}
