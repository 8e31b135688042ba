package com.selsavio.plugins.modules.shopsite.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.ParseError;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.CachedXPathAPI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the orders of a ShopSite order download (a ShopSiteOrders XML document): one Order per
 * Order element, with its bill to and ship to addresses, its products in one box and its totals.
 */
public class ShopSiteParser {
	private static final Logger log = Logger.getLogger(ShopSiteParser.class);

	/**
	 * Every amount is taken as US dollars; the document's own currency is never read.
	 */
	private static final String CURRENCY = "USD";

	/** Date forms ShopSite writes order dates in. */
	private static final DateTimeFormatter[] DATE_FORMATS = {
			DateTimeFormat.forPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'Z").withLocale(Locale.US),
			DateTimeFormat.forPattern("EEE MMM dd yyyy HH:mm:ss").withLocale(Locale.US),
			DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US),
			DateTimeFormat.forPattern("MM/dd/yyyy").withLocale(Locale.US) };

	/**
	 * Reused for every lookup in this parser's document.
	 */
	@NotNull private final CachedXPathAPI xp = new CachedXPathAPI();
	@Nullable private Document document;

	/**
	 * Reads the XML text; must be called before the other methods.
	 */
	public void parseToDocument(@NotNull String xml) throws ParseError {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ParseError pe = new ParseError("Unable to read the ShopSite orders: " + e.getMessage());
			// Keeps the XML error as the cause, since ParseError is built from a message only.
			pe.initCause(e);
			throw pe;
		}
	}

	@NotNull
	private Document document() {
		if (document == null) {
			throw new IllegalStateException("parseToDocument must be called first");
		}
		return document;
	}

	/**
	 * The number of orders in the document.
	 */
	public int totalOrdersToParse() throws TransformerException {
		// count() gives a double, which is cast to int.
		return (int) xp.eval(document(), "count(/ShopSiteOrders/Order)").num();
	}

	@NotNull
	public NodeIterator orderNodesIterator() throws TransformerException {
		return xp.selectNodeIterator(document(), "/ShopSiteOrders/Order");
	}

	@NotNull
	private String text(@NotNull Node context, @NotNull String path) throws TransformerException {
		Node n = xp.selectSingleNode(context, path);
		// A missing element reads as an empty string, so callers test isEmpty, not null.
		// Surrounding whitespace is dropped.
		return n == null ? "" : n.getTextContent().trim();
	}

	@NotNull
	private DBMoney money(@NotNull Node context, @NotNull String path) throws TransformerException {
		// Drops dollar signs and thousands separators, e.g. "$1,234.50" becomes "1234.50". An
		// empty or missing amount gives DBMoney.of() instead of a parsed value.
		String s = text(context, path).replace("$", "").replace(",", "");
		return s.isEmpty() ? DBMoney.of() : DBMoney.of(s, CURRENCY);
	}

	/**
	 * The order of one Order element.
	 */
	@NotNull
	public Order node2Order(@NotNull Node orderNode) throws TransformerException, ParseError {
		Order order = new Order();
		String number = text(orderNode, "OrderNumber");
		// The order number is the only field whose absence fails the order; the other fields fall
		// back to empty values.
		if (number.isEmpty()) {
			throw new ParseError("A ShopSite order has no OrderNumber.");
		}
		order.setId(number);
		order.setNumberId(DBLong.of(number, true));
		order.setSource(DBString.of("ShopSite"));

		DateTime date = parseDate(text(orderNode, "OrderDate"));
		// A missing or unreadable date leaves the order date unset instead of failing the order.
		if (date != null) {
			order.setOrderDate(date);
		}

		order.setBillingAddress(address(orderNode, "Billing"));
		order.setShippingAddress(address(orderNode, "Shipping"));

		order.setSubTotal(money(orderNode, "Totals/ProductTotal"));
		order.setTax(money(orderNode, "Totals/Tax/TaxTotal"));
		order.setBilledShipCost(money(orderNode, "Totals/ShippingTotal/Total"));
		order.setTotal(money(orderNode, "Totals/GrandTotal"));
		String shipping = text(orderNode, "Totals/ShippingTotal/Description");
		if (!shipping.isEmpty()) {
			order.setShipType(DBString.of(shipping));
		}

		// All products go into a single box.
		OrderBox box = new OrderBox();
		order.addBox(box);
		// Products are read only under Shipping.
		NodeIterator products = xp.selectNodeIterator(orderNode, "Shipping/Products/Product");
		Node product;
		while ((product = products.nextNode()) != null) {
			int quantity;
			try {
				// A missing Quantity reads as "" and fails here too, so it rejects the whole
				// order.
				quantity = Integer.parseInt(text(product, "Quantity"));
			} catch (NumberFormatException e) {
				throw new ParseError("Product of ShopSite order " + number + " has no valid Quantity.");
			}
			OrderItem item = OrderItem.createItemInBox(box, quantity, DBString.of(text(product, "ProductID"), true),
					DBString.of(text(product, "SKU"), true), DBString.of(text(product, "Name"), true),
					money(product, "ItemPrice"), DBString.of(text(product, "Taxable"), true), DBString.of(),
					DBString.of(text(product, "URL"), true));
			String weight = text(product, "Weight");
			if (!weight.isEmpty()) {
				// A weight DBWeight cannot read, in pounds, is logged and dropped; the item stays
				// in the order without it.
				try {
					item.setUnitWeight(DBWeight.of(weight, DBWeight.Unit.LBS));
				} catch (IllegalArgumentException e) {
					log.warn("Ignoring weight '" + weight + "' of ShopSite order " + number + ".");
				}
			}
		}
		return order;
	}

	@NotNull
	private OrderAddress address(@NotNull Node orderNode, @NotNull String part) throws TransformerException {
		Node n = xp.selectSingleNode(orderNode, part);
		OrderAddress a = new OrderAddress();
		// A missing Billing or Shipping element gives an empty address, never null.
		if (n == null) {
			return a;
		}
		String first = text(n, "FirstName");
		String last = text(n, "LastName");
		// FullName is used only when both parts are missing. It is split at the last space: "A B
		// C" gives first "A B" and last "C". A name without a space goes wholly to the first name.
		if (first.isEmpty() && last.isEmpty()) {
			String full = text(n, "FullName");
			int space = full.lastIndexOf(' ');
			first = space > 0 ? full.substring(0, space) : full;
			last = space > 0 ? full.substring(space + 1) : "";
		}
		a.setNameFirst(DBString.of(first, true));
		a.setNameLast(DBString.of(last, true));
		a.setCompany(DBString.of(text(n, "Company"), true));
		a.setPhone(DBString.of(text(n, "Phone"), true));
		a.setEmail(DBString.of(text(n, "Email"), true));
		a.setAddress1(DBString.of(text(n, "Address/Street1"), true));
		a.setAddressApt(DBString.of(text(n, "Address/Street2"), true));
		a.setCity(DBString.of(text(n, "Address/City"), true));
		a.setState(DBString.of(text(n, "Address/State"), true));
		a.setZip(DBString.of(text(n, "Address/Code"), true));
		a.setCountryString(DBString.of(text(n, "Address/Country"), true));
		return a;
	}

	@Nullable
	private static DateTime parseDate(@NotNull String text) {
		if (text.isEmpty()) {
			return null;
		}
		// Forms are tried in order; parseDateTime must read the whole text, so a date with a time
		// never falls through to a date-only form.
		for (DateTimeFormatter f : DATE_FORMATS) {
			try {
				return f.parseDateTime(text);
			} catch (IllegalArgumentException e) {
				// try the next form
			}
		}
		// Logged and then treated like a missing date.
		log.warn("Unknown ShopSite order date '" + text + "'.");
		return null;
	}
}
