/*
 * Turns the rows of a table into orders by following the columns an order map links. nextOrder is
 * the entry point: it keeps a row cursor, builds the order's fields, addresses and custom fields
 * from the first row of a group with readOrder, then lets addItems append each row's line items to
 * one box until the order number changes. Every cell passes through value or repeatValue, which
 * trim it and turn blank cells and unlinked fields into null. The caller closes the reader to
 * close the table.
 */
package com.selsavio.cordage.plugins.ordermaps;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.mapwizard.LinkDestination;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.TableSource;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Reads orders from the rows of a table through an order map. Consecutive rows with the same
 * order number make up one order: the first row gives the order's fields and addresses, and every
 * row adds its line items.
 */
class OrderMapRowReader {

	@NotNull
	private final OrderMap map;
	@NotNull
	private final String source;
	@NotNull
	private final TableSource table;
	/**
	 * Index of the first row nextOrder has not yet consumed; it only moves forward.
	 */
	private int row = 0;

	OrderMapRowReader(@NotNull OrderMap map, @NotNull String source, @NotNull TableSource table) {
		this.map = map;
		this.source = source;
		this.table = table;
	}

	int getNumberOfRows() {
		return table.getNumberOfRows();
	}

	void close() {
		table.close();
	}

	/**
	 * @return the next order, null when the rows are used up
	 * @throws UndefinedColumnException if the map links a column the table lacks
	 * @throws NoSuchRowException never for rows below getNumberOfRows
	 */
	@Nullable
	Order nextOrder() throws UndefinedColumnException, NoSuchRowException {
		if (row >= table.getNumberOfRows()) {
			return null;
		}
		Order order = readOrder(row);
		OrderBox box = new OrderBox();
		order.addBox(box);
		// When this is null, the loop condition fails after one pass, so an order without a number
		// takes only its own row.
		String orderNumber = value(row, OrderMap.ORDER_NUMBER);
		// Only consecutive rows are grouped. Rows numbered A, A, B, A give three orders, and the
		// last A is separate from the first.
		do {
			addItems(row, box);
			row++;
		} while (orderNumber != null && row < table.getNumberOfRows() && orderNumber.equals(value(row, OrderMap.ORDER_NUMBER)));
		return order;
	}

	@Nullable
	private String value(int row, @NotNull LinkDestination destination) throws UndefinedColumnException, NoSuchRowException {
		// A null header means the map does not link this field, which reads the same as an empty
		// cell.
		String header = map.getLink(destination);
		return header != null ? trimmed(table.getValue(row, header)) : null;
	}

	@Nullable
	private String repeatValue(int row, @NotNull LinkDestination destination, int repeat) throws UndefinedColumnException, NoSuchRowException {
		// repeat is the item slot within the row, from 0 to ITEMS_PER_ROW - 1.
		String header = map.getRepeatLink(destination, repeat);
		return header != null ? trimmed(table.getValue(row, header)) : null;
	}

	@Nullable
	private static String trimmed(@Nullable String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		// Whitespace-only cells become null, so callers treat them as missing.
		return value.isEmpty() ? null : value;
	}

	@NotNull
	private Order readOrder(int row) throws UndefinedColumnException, NoSuchRowException {
		Order order = new Order();
		order.setSource(DBString.of(source));

		String number = value(row, OrderMap.ORDER_NUMBER);
		if (number != null) {
			order.setId(number);
			order.setOrderNumberString(DBString.of(number));
			// Only 1 to 18 digits are also stored as a number, since any 18-digit value fits in a
			// long. "A-100" or a 19-digit number keeps only the string form.
			if (number.matches("\\d{1,18}")) {
				order.setOrderNumber(DBLong.of(number));
			}
		}
		String date = value(row, OrderMap.ORDER_DATE);
		if (date != null) {
			DateTime orderDate = parseDate(date);
			// An unreadable date leaves the order date unset instead of failing the row.
			if (orderDate != null) {
				order.setOrderDate(orderDate);
			}
		}
		String shipVia = value(row, OrderMap.SHIP_VIA);
		if (shipVia != null) {
			order.setShipVia(DBString.of(shipVia));
		}
		String shipType = value(row, OrderMap.SHIP_TYPE);
		if (shipType != null) {
			order.setShipType(DBString.of(shipType));
		}
		String message = value(row, OrderMap.MESSAGE);
		if (message != null) {
			order.setMessage(DBString.of(message));
		}
		String subTotal = value(row, OrderMap.SUB_TOTAL);
		if (subTotal != null) {
			order.setSubTotal(DBMoney.of(subTotal));
		}
		String tax = value(row, OrderMap.TAX);
		if (tax != null) {
			order.setTax(DBMoney.of(tax));
		}
		String shipping = value(row, OrderMap.SHIPPING_COST);
		if (shipping != null) {
			order.setBilledShipCost(DBMoney.of(shipping));
		}
		String total = value(row, OrderMap.TOTAL);
		if (total != null) {
			order.setTotal(DBMoney.of(total));
		}
		String paymentType = value(row, OrderMap.PAYMENT_TYPE);
		if (paymentType != null) {
			order.setPaymentType(DBString.of(paymentType));
		}
		String customerNumber = value(row, OrderMap.CUSTOMER_NUMBER);
		if (customerNumber != null) {
			order.setCustomerNumber(DBString.of(customerNumber));
		}
		String poNumber = value(row, OrderMap.PO_NUMBER);
		if (poNumber != null) {
			order.setPoNumber(DBString.of(poNumber));
		}
		String invoiceNumber = value(row, OrderMap.INVOICE_NUMBER);
		if (invoiceNumber != null) {
			order.setInvoiceNumber(DBString.of(invoiceNumber));
		}

		OrderAddress shipTo = readAddress(row, OrderMap.shipToFields);
		OrderAddress billTo = readAddress(row, OrderMap.billAddressFields);
		if (billTo != null) {
			order.setBillingAddress(billTo);
		}
		if (shipTo != null) {
			order.setShippingAddress(shipTo);
		} else if (billTo != null && map.getUseBillIfNoShip()) {
			// The billing address is read again so the shipping address gets its own object rather
			// than sharing the billing one.
			OrderAddress copy = readAddress(row, OrderMap.billAddressFields);
			if (copy != null) {
				order.setShippingAddress(copy);
			}
		}

		for (int i = 0; i < OrderMap.customFields.length; i++) {
			String custom = value(row, OrderMap.customFields[i]);
			if (custom != null) {
				// Index i holds "Custom i+1", and only cells with a value are set.
				order.setNumericCustomField(i, DBString.of(custom));
			}
		}
		return order;
	}

	/**
	 * Reads an address from the fields in the order of OrderMap's address fields: full name,
	 * first name, last name, company, address, address 2, city, state, zip, country, phone, e-mail.
	 *
	 * @return the address, null when none of its fields has a value
	 */
	@Nullable
	private OrderAddress readAddress(int row, @NotNull LinkDestination[] fields) throws UndefinedColumnException, NoSuchRowException {
		// values[i] lines up with fields[i], so the indexes below assume the 12-entry order of
		// OrderMap's address fields.
		String[] values = new String[fields.length];
		boolean any = false;
		for (int i = 0; i < fields.length; i++) {
			values[i] = value(row, fields[i]);
			any |= values[i] != null;
		}
		if (!any) {
			return null;
		}
		OrderAddress address = new OrderAddress();
		String first = values[1];
		String last = values[2];
		// The full name is split only when neither the first nor the last name has a value. A row
		// with only a last name keeps a null first name.
		if (values[0] != null && first == null && last == null) {
			String[] names = splitFullName(values[0]);
			first = names[0];
			last = names[1];
		}
		address.setNameFirst(DBString.of(first, true));
		address.setNameLast(DBString.of(last, true));
		address.setCompany(DBString.of(values[3], true));
		address.setAddress1(DBString.of(values[4], true));
		address.setAddressApt(DBString.of(values[5], true));
		address.setCity(DBString.of(values[6], true));
		// A two-letter state is taken as an abbreviation, so "CA" is looked up while "California"
		// is stored as written.
		if (values[7] != null && values[7].length() == 2) {
			address.setStateByAbbreviation(DBString.of(values[7]));
		} else {
			address.setState(DBString.of(values[7], true));
		}
		address.setZip(DBString.of(values[8], true));
		address.setCountryString(DBString.of(values[9], true));
		address.setPhone(DBString.of(values[10], true));
		address.setEmail(DBString.of(values[11], true));
		return address;
	}

	/**
	 * @return first and last name; the map tells whether the last name comes first
	 */
	@NotNull
	private String[] splitFullName(@NotNull String fullName) {
		// "Doe, John" gives first "John" and last "Doe". Without a comma, the first space splits
		// it, so "Doe John Q" gives first "John Q" and last "Doe". With no space, the whole text
		// is the last name.
		if (map.getAddressLastNameFirst()) {
			int comma = fullName.indexOf(',');
			if (comma >= 0) {
				return new String[] { fullName.substring(comma + 1).trim(), fullName.substring(0, comma).trim() };
			}
			int space = fullName.indexOf(' ');
			return space < 0 ? new String[] { null, fullName }
					: new String[] { fullName.substring(space + 1).trim(), fullName.substring(0, space).trim() };
		}
		// The last space splits it, so "Mary Ann Smith" gives first "Mary Ann" and last "Smith". A
		// single word such as "Cher" is the first name, with a null last name.
		int space = fullName.lastIndexOf(' ');
		return space < 0 ? new String[] { fullName, null }
				: new String[] { fullName.substring(0, space).trim(), fullName.substring(space + 1).trim() };
	}

	private void addItems(int row, @NotNull OrderBox box) throws UndefinedColumnException, NoSuchRowException {
		for (int repeat = 0; repeat < OrderMap.ITEMS_PER_ROW; repeat++) {
			String partNumber = repeatValue(row, OrderMap.ITEM_PART_NUMBER, repeat);
			String description = repeatValue(row, OrderMap.ITEM_DESCRIPTION, repeat);
			String quantity = repeatValue(row, OrderMap.ITEM_QUANTITY, repeat);
			String price = repeatValue(row, OrderMap.ITEM_PRICE, repeat);
			String weight = repeatValue(row, OrderMap.ITEM_WEIGHT, repeat);
			String itemId = repeatValue(row, OrderMap.ITEM_ID, repeat);
			// A slot counts as an item only if it has a part number or a description; a quantity,
			// price or weight alone is ignored.
			if (partNumber == null && description == null) {
				continue;
			}
			OrderItem item = new OrderItem();
			item.setPartNumber(DBString.of(partNumber, true));
			item.setDescription(DBString.of(description, true));
			item.setItemId(DBString.of(itemId, true));
			// A point followed only by zeros is stripped, so "2.00" and "3." become "2" and "3",
			// while "2.5" is passed unchanged. A missing quantity means 1.
			item.setQuantity(quantity != null ? DBInt.of(quantity.replaceAll("\\.0*$", "")) : DBInt.of(1));
			if (price != null) {
				item.setUnitPrice(DBMoney.of(price));
			}
			if (weight != null) {
				// The unit comes from the map's unit name; when that gives no constant, the unit
				// from the preferences is used.
				DBWeight.Unit unit = DBWeight.getUnitConstant(map.getWeightUnits());
				item.setUnitWeight(DBWeight.parse(weight, unit != null ? unit : Preferences.getInstance().getWeightUnits()));
			}
			box.addItem(item);
		}
	}

	/**
	 * @return the date, read with the map's date format or else as an ISO date; null if it
	 *      can't be read
	 */
	@Nullable
	private DateTime parseDate(@NotNull String text) {
		String format = map.getOrderTimeFormat();
		if (format != null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
				// rolling them over into the next year.
				dateFormat.setLenient(false);
				Date date = dateFormat.parse(text);
				return new DateTime(date);
			} catch (ParseException e) {
				return null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		try {
			// Without a map format, the text must be an ISO 8601 date, which Joda-Time's DateTime
			// parses from a String.
			return new DateTime(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
