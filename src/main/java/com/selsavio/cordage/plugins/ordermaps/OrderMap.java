package com.selsavio.cordage.plugins.ordermaps;

import com.selsavio.cordage.mapwizard.ImportMap;
import com.selsavio.cordage.mapwizard.LinkDestination;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An import map for orders: links the columns of a CSV file or an ODBC table to the fields of an
 * order, its ship-to and billing addresses, its line items and its custom fields, with the options
 * used to read the values (encoding, date format, weight units, delimiter).
 * Rows with the same order number make up one order; each row may hold several line items.
 */
public class OrderMap extends ImportMap {

	/** The line items one row may hold. */
	public static final int ITEMS_PER_ROW = 5;

	/** The custom fields of an order a map can fill. */
	public static final int CUSTOM_FIELDS = 10;

	public static final LinkDestination ORDER_NUMBER = new LinkDestination("Order Number");
	public static final LinkDestination ORDER_DATE = new LinkDestination("Order Date");
	public static final LinkDestination SHIP_VIA = new LinkDestination("Ship Via");
	public static final LinkDestination SHIP_TYPE = new LinkDestination("Ship Type");
	public static final LinkDestination MESSAGE = new LinkDestination("Message");
	public static final LinkDestination SUB_TOTAL = new LinkDestination("Sub Total");
	public static final LinkDestination TAX = new LinkDestination("Tax");
	public static final LinkDestination SHIPPING_COST = new LinkDestination("Shipping Cost");
	public static final LinkDestination TOTAL = new LinkDestination("Total");
	public static final LinkDestination PAYMENT_TYPE = new LinkDestination("Payment Type");
	public static final LinkDestination CUSTOMER_NUMBER = new LinkDestination("Customer Number");
	public static final LinkDestination PO_NUMBER = new LinkDestination("PO Number");
	public static final LinkDestination INVOICE_NUMBER = new LinkDestination("Invoice Number");

	/** The order's own fields, in the order the map wizard shows them. */
	public static final LinkDestination[] orderFields = { ORDER_NUMBER, ORDER_DATE, SHIP_VIA, SHIP_TYPE, MESSAGE,
			SUB_TOTAL, TAX, SHIPPING_COST, TOTAL, PAYMENT_TYPE, CUSTOMER_NUMBER, PO_NUMBER, INVOICE_NUMBER };

	/** The ship-to address fields. */
	public static final LinkDestination[] shipToFields = addressFields("Ship To");

	/** The billing address fields. */
	public static final LinkDestination[] billAddressFields = addressFields("Bill To");

	/**
	 * Each item destination can be linked ITEMS_PER_ROW times, that is, once for each of the 5
	 * items a row may hold.
	 */
	public static final LinkDestination ITEM_PART_NUMBER = new LinkDestination("Item Part Number", ITEMS_PER_ROW);
	public static final LinkDestination ITEM_DESCRIPTION = new LinkDestination("Item Description", ITEMS_PER_ROW);
	public static final LinkDestination ITEM_QUANTITY = new LinkDestination("Item Quantity", ITEMS_PER_ROW);
	public static final LinkDestination ITEM_PRICE = new LinkDestination("Item Unit Price", ITEMS_PER_ROW);
	public static final LinkDestination ITEM_WEIGHT = new LinkDestination("Item Unit Weight", ITEMS_PER_ROW);
	/** The store's id of the line item, which stores such as Buy.com are sent back with the tracking. */
	public static final LinkDestination ITEM_ID = new LinkDestination("Item Id", ITEMS_PER_ROW);

	/** The line item fields; each may be linked once per item of a row. */
	public static final LinkDestination[] itemDataFields = { ITEM_PART_NUMBER, ITEM_DESCRIPTION, ITEM_QUANTITY,
			ITEM_PRICE, ITEM_WEIGHT, ITEM_ID };

	/** The custom fields, "Custom 1" to "Custom 10". */
	public static final LinkDestination[] customFields = customFields();

	/** The encodings a CSV file may be read in: the name shown, and the charset. */
	public static final Map<String, String> SUPPORTED_ENCODINGS;

	static {
		// The insertion order is kept, so the encodings are listed in this order. The map can't be
		// changed afterwards.
		Map<String, String> encodings = new LinkedHashMap<String, String>();
		encodings.put("Unicode (UTF-8)", "UTF-8");
		encodings.put("Unicode (UTF-16)", "UTF-16");
		encodings.put("Western (ISO Latin 1)", "ISO-8859-1");
		encodings.put("Western (Windows Latin 1)", "windows-1252");
		encodings.put("Western (Mac OS Roman)", "x-MacRoman");
		SUPPORTED_ENCODINGS = Collections.unmodifiableMap(encodings);
	}

	/**
	 * Must be a key of SUPPORTED_ENCODINGS, or getCharset would return null.
	 */
	private static final String DEFAULT_ENCODING = "Unicode (UTF-8)";

	@NotNull
	private String encoding = DEFAULT_ENCODING;
	@Nullable
	private String orderTimeFormat;
	@Nullable
	private String weightUnits;
	private boolean useBillIfNoShip;
	private boolean addressLastNameFirst;
	@NotNull
	private String csvDelimiter = "comma";

	public OrderMap(@NotNull String name) {
		super(name);
	}

	@NotNull
	private static LinkDestination[] addressFields(@NotNull String prefix) {
		// 12 names, so each address array holds 12 destinations, such as "Ship To Zip" and "Bill
		// To Zip".
		String[] names = { "Full Name", "First Name", "Last Name", "Company", "Address", "Address 2", "City", "State",
				"Zip", "Country", "Phone", "E-mail" };
		LinkDestination[] fields = new LinkDestination[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new LinkDestination(prefix + " " + names[i]);
		}
		return fields;
	}

	@NotNull
	private static LinkDestination[] customFields() {
		LinkDestination[] fields = new LinkDestination[CUSTOM_FIELDS];
		for (int i = 0; i < CUSTOM_FIELDS; i++) {
			// Numbered from 1: index 0 is "Custom 1" and index 9 is "Custom 10".
			fields[i] = new LinkDestination("Custom " + (i + 1));
		}
		return fields;
	}

	/**
	 * @param name the name of the map, used when the contents don't name it
	 * @param contents the contents of a map file, in UTF-8
	 * @return the map
	 * @throws IOException if the contents are not a map
	 */
	@NotNull
	public static OrderMap create(@NotNull String name, @NotNull byte[] contents) throws IOException {
		OrderMap map = new OrderMap(name);
		// The map file is always read as UTF-8. The map's encoding setting applies only to the CSV
		// files it imports.
		map.load(new String(contents, StandardCharsets.UTF_8));
		return map;
	}

	/**
	 * @return an editable copy of the map; saving it replaces this map
	 */
	@Override
	@NotNull
	public OrderMap clone() {
		// copyInto copies the base map. Every field of this class must be copied here too, or
		// clones lose it.
		OrderMap copy = new OrderMap(getName());
		copyInto(copy);
		copy.encoding = encoding;
		copy.orderTimeFormat = orderTimeFormat;
		copy.weightUnits = weightUnits;
		copy.useBillIfNoShip = useBillIfNoShip;
		copy.addressLastNameFirst = addressLastNameFirst;
		copy.csvDelimiter = csvDelimiter;
		return copy;
	}

	/**
	 * @return the name of the encoding CSV files are read in, a key of SUPPORTED_ENCODINGS
	 */
	@NotNull
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(@Nullable String encoding) {
		// A null or unknown name falls back to UTF-8, so encoding is always a key and getCharset
		// never returns null.
		this.encoding = encoding != null && SUPPORTED_ENCODINGS.containsKey(encoding) ? encoding : DEFAULT_ENCODING;
	}

	/**
	 * @return the charset CSV files are read in
	 */
	@NotNull
	public String getCharset() {
		return SUPPORTED_ENCODINGS.get(encoding);
	}

	/**
	 * @return the date format order dates are written in (a SimpleDateFormat pattern), null to
	 *      guess it
	 */
	@Nullable
	public String getOrderTimeFormat() {
		return orderTimeFormat;
	}

	public void setOrderTimeFormat(@Nullable String orderTimeFormat) {
		// A blank pattern such as "  " is stored as null, so it is left out when saved and the
		// date format is guessed.
		this.orderTimeFormat = orderTimeFormat == null || orderTimeFormat.trim().isEmpty() ? null : orderTimeFormat;
	}

	/**
	 * @return the name of the weight unit item weights are given in, null for the default unit
	 */
	@Nullable
	public String getWeightUnits() {
		return weightUnits;
	}

	public void setWeightUnits(@Nullable String weightUnits) {
		// A blank unit name is stored as null, which means the default unit.
		this.weightUnits = weightUnits == null || weightUnits.trim().isEmpty() ? null : weightUnits;
	}

	/**
	 * @return true if an order without a ship-to address ships to its billing address
	 */
	public boolean getUseBillIfNoShip() {
		return useBillIfNoShip;
	}

	public void setUseBillIfNoShip(boolean useBillIfNoShip) {
		this.useBillIfNoShip = useBillIfNoShip;
	}

	/**
	 * @return true if full name columns hold the last name first ("Doe, John" or "Doe John")
	 */
	public boolean getAddressLastNameFirst() {
		return addressLastNameFirst;
	}

	public void setAddressLastNameFirst(boolean addressLastNameFirst) {
		this.addressLastNameFirst = addressLastNameFirst;
	}

	/**
	 * @return "tab" or "comma"
	 */
	@NotNull
	public String getCSVDelimiter() {
		return csvDelimiter;
	}

	public void setCSVDelimiter(@Nullable String csvDelimiter) {
		// Anything but exactly "tab" gives "comma", including null and "TAB".
		this.csvDelimiter = "tab".equals(csvDelimiter) ? "tab" : "comma";
	}

	public boolean isTabDelimited() {
		return "tab".equals(csvDelimiter);
	}

	@Override
	protected void writeProperties(@NotNull Properties p) {
		super.writeProperties(p);
		p.setProperty("encoding", encoding);
		// Null options are left out; reading them back from a missing key gives null again.
		setIfNotNull(p, "orderTimeFormat", orderTimeFormat);
		setIfNotNull(p, "weightUnits", weightUnits);
		p.setProperty("useBillIfNoShip", String.valueOf(useBillIfNoShip));
		p.setProperty("addressLastNameFirst", String.valueOf(addressLastNameFirst));
		p.setProperty("csvDelimiter", csvDelimiter);
	}

	@Override
	protected void readProperties(@NotNull Properties p) {
		super.readProperties(p);
		// The setters are used so that stored values get the same checks, for example an unknown
		// encoding becomes UTF-8.
		setEncoding(p.getProperty("encoding"));
		setOrderTimeFormat(p.getProperty("orderTimeFormat"));
		setWeightUnits(p.getProperty("weightUnits"));
		// A missing key, or anything but "true" in any case, reads as false.
		useBillIfNoShip = Boolean.parseBoolean(p.getProperty("useBillIfNoShip"));
		addressLastNameFirst = Boolean.parseBoolean(p.getProperty("addressLastNameFirst"));
		setCSVDelimiter(p.getProperty("csvDelimiter"));
	}
}
