/*
 * Turns a Yahoo store order-list XML response into Order objects while streaming it. parseFile
 * registers this object for each Order element and errorHandler for each Error element, then reads
 * the text through SaxParser. Each finished Order element runs onEnd, which counts it and hands it
 * to parseOrder. An order is built only when its latest status ID is in the allowed list and its
 * creation time is after validOrderDuration; any other order yields null. The allowed IDs come
 * from the status names given to the constructor, looked up in statusesMap, and
 * setValidOrderDuration must be called before parseFile for its cut-off to apply.
 */
package com.selsavio.plugins.modules.yahoows.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDouble;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.Parser;
import com.selsavio.util.SaxParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.SAXException;

import static com.selsavio.cordage.util.dbtypes.DBString.of;

public class YahooXmlParser extends Parser implements ElementHandler {

	/**
	 * Reads creation times written as weekday, month abbreviation, day, time, year and numeric
	 * offset. The US locale lets English names parse whatever the JVM default is, and
	 * withOffsetParsed keeps the offset from the text instead of converting to the default zone.
	 */
	private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss yyyy Z").withLocale(Locale.US).withOffsetParsed();

	private static Logger log = Logger.getLogger(YahooXmlParser.class);
	private final Logger trace = Logger.getLogger("trace");

	private final SaxParser saxParser;
	private final ArrayList<Order> ordersList;
	/**
	 * Message text from every Error element; fetchOrders stops paging when this list is non-empty.
	 */
	private ArrayList<String> errors = new ArrayList<String>();
	/**
	 * Orders created at or before this instant are skipped; it defaults to the start of the
	 * last-90-days range until setValidOrderDuration replaces it.
	 */
	private DateTime validOrderDuration;
	/**
	 * Latest-status IDs that let an order be kept; fixed at construction.
	 */
	private final ArrayList<Integer> yahooOrderStatusIdsToDownload;

	public YahooXmlParser(String readyToShipOrderStatuses) {
		super();
		this.saxParser = new SaxParser();
		this.ordersList = new ArrayList<Order>();
		this.validOrderDuration = ImportExportModule.DateRange.LAST_90_DAYS.getStartDate();
		this.yahooOrderStatusIdsToDownload = getYahooOrderStatusIdsToDownload(readyToShipOrderStatuses);
	}

	/**
	 * Handlers are added on every call, and every call appends to the same ordersList and errors.
	 * Malformed or unmappable input is replaced with ? instead of aborting the read.
	 */
	public void parseFile(String xml)
			throws JAXBException, IOException, SAXException, ParserConfigurationException, DocumentException {
		saxParser.addHandler("/ystorewsResponse/ResponseResourceList/OrderList/Order", this);
		saxParser.addHandler("/ystorewsResponse/ErrorResourceList/Error", errorHandler);
		CharsetDecoder charsetDecoder = Charset.forName("UTF-8").newDecoder();
		charsetDecoder.replaceWith("?");
		charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
		charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		saxParser.read(new InputStreamReader(new ByteArrayInputStream(xml.getBytes(charsetDecoder.charset())), charsetDecoder));
	}

	/**
	 * Collects the Message text of each Error element.
	 */
	public ElementHandler errorHandler = new ElementHandler() {
		@Override
		public void onStart(ElementPath elementPath) {

		}

		@Override
		public void onEnd(ElementPath elementPath) {
			Element node = elementPath.getCurrent();
			String message = node.selectSingleNode("Message/text()").getText();
			errors.add(message);
		}
	};

	/**
	 * totalParsed is incremented before filtering or parsing, so it counts every Order element. An
	 * exception from one order is logged and loses only that order; the rest of the response keeps
	 * parsing.
	 */
	@Override
	public void onEnd(ElementPath elementPath) {
		totalParsed++;
		Element node = elementPath.getCurrent();
		try {
			Order order = parseOrder(node);
			if (order != null) {
				ordersList.add(order);
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	@Override
	public void onStart(ElementPath elementPath) {}

	/**
	 * Returns null for orders rejected by shouldDownloadOrder. Elements such as OrderID, Currency,
	 * CreationTime, ShipMethod, PaymentProcessor, ItemList and BuyerComments are read with getText
	 * directly, so a missing one throws and onEnd drops the order.
	 */
	@Nullable private Order parseOrder(Node orderNode) {
		if (!shouldDownloadOrder(orderNode)) return null;

		Order order = new Order();
		order.setSource(of("Yahoo! WS"));
		order.setId(orderNode.selectSingleNode("OrderID/text()").getText());
		order.setOrderNumberString(of(orderNode.selectSingleNode("OrderID").getText()));

		// order financial information
		String currency = orderNode.selectSingleNode("Currency").getText();
		// Every amount uses the order's Currency text as its currency.
		order.setTax(DBMoney.of(DBDouble.of(orderNode.selectSingleNode("OrderTotals/Tax/text()")).doubleValue(0.0), currency));
		order.setBilledShipCost(DBMoney.of(DBDouble.of(orderNode.selectSingleNode("OrderTotals/Shipping/text()")).doubleValue(0.0), currency));
		order.setSubTotal(DBMoney.of(DBDouble.of(orderNode.selectSingleNode("OrderTotals/Subtotal/text()")).doubleValue(0.0), currency));
		order.setTotal(DBMoney.of(DBDouble.of(orderNode.selectSingleNode("OrderTotals/Total/text()")).doubleValue(0.0), currency));
		order.setGift(DBBoolean.of(!CoreUtil.isNotSetOrEmpty(orderNode.selectSingleNode("OrderTotals/GiftWrap/text()"))));

		// order date
		String orderCreationTime = orderNode.selectSingleNode("CreationTime").getText();
		DateTime orderCreationTimeValue = parseTime(orderCreationTime);

		if (orderCreationTimeValue != null) {
			// Stored in whole seconds through integer division, so 5,999 ms becomes 5.
			order.setOrderDate(orderCreationTimeValue.getMillis() / 1000);
		}

		// billing info
		OrderAddress billingAddress = getOrderAddress(orderNode.selectSingleNode("BillToInfo"));
		order.setBillingAddress(billingAddress);

		// shipping info
		OrderAddress shippingAddress = getOrderAddress(orderNode.selectSingleNode("ShipToInfo"));
		// A ship-to address with no email takes the buyer's email.
		if (CoreUtil.isNotSetOrEmpty(shippingAddress.getEmail())) {
			shippingAddress.setEmail(of(orderNode.selectSingleNode("BuyerEmail").getText()));
		}
		order.setShippingAddress(shippingAddress);

		// ship via info
		setShipInformation(order, orderNode.selectSingleNode("ShipMethod").getText());

		// Every line item, including any discount and coupon lines, goes into this single box.
		OrderBox defBox = new OrderBox();
		order.addBox(defBox);

		// card details
		String payment = of(orderNode.selectSingleNode("PaymentProcessor").getText()).isEmptyOrNA() ? null : of(orderNode.selectSingleNode("PaymentProcessor")).toString(null);

		// The payment type is null when DBString.isEmptyOrNA is true for the PaymentProcessor
		// text.
		order.setCustom(Order.CustomNames.PAYMENT_TYPE, payment);

		// products info
		Node itemList = orderNode.selectSingleNode("ItemList");
		List<Node> itemNodes = itemList.selectNodes("Item");

		for (Node itemNode : itemNodes) {
			setOrderItem(defBox, itemNode, currency);
		}

		// order discount fields
		if (orderNode.selectSingleNode("OrderTotals/Discount") != null) {
			String discount = orderNode.selectSingleNode("OrderTotals/Discount").getText();
			// The discount becomes an extra line item only when its text parses as a float, so
			// "-5.00" is added while "none" is skipped; the unit price is built from the raw text,
			// with quantity 1 and zero weight.
			if (!CoreUtil.isNotSetOrEmpty(discount) && isNumeric(discount)) {

				OrderItem discountItem = new OrderItem();
				discountItem.setBox(defBox);
				discountItem.setItemId(of("Discount item"));
				discountItem.setQuantity(1);
				discountItem.setPartNumber(of("Discount"));
				discountItem.setUnitWeight(DBWeight.of(0.0, DBWeight.Unit.LBS));
				discountItem.setUnitPrice(DBMoney.of(discount, currency));

				trace.debug("Adding Discount  as line item:" + discountItem.getItemId() + " to order:" + order.getId());
				defBox.addItem(discountItem);

			}
		}

		// order coupon fields
		if (orderNode.selectSingleNode("OrderTotals/Coupon") != null) {

			String coupon = orderNode.selectSingleNode("OrderTotals/Coupon").getText();
			// Coupons follow the same rule and line-item shape as the discount.
			if (!CoreUtil.isNotSetOrEmpty(coupon) && isNumeric(coupon)) {

				OrderItem couponItem = new OrderItem();
				couponItem.setBox(defBox);
				couponItem.setItemId(of("Coupon item"));
				couponItem.setQuantity(1);
				couponItem.setPartNumber(of("Coupon"));
				couponItem.setUnitWeight(DBWeight.of(0.0, DBWeight.Unit.LBS));
				couponItem.setUnitPrice(DBMoney.of(coupon, currency));

				trace.debug("Adding Coupons  as line item:" + couponItem.getItemId() + " to order:" + order.getId());
				defBox.addItem(couponItem);

			}
		}

		// order message
		order.setMessage(of(orderNode.selectSingleNode("BuyerComments").getText()));

		return order;
	}

	private boolean shouldDownloadOrder(Node orderNode) { return isValidShipStatus(orderNode) && isValidDuration(orderNode); }

	/**
	 * An unparsable creation time gives false, so the order is skipped; the comparison is strict,
	 * so an order created exactly at the cut-off is excluded.
	 */
	private boolean isValidDuration(Node orderNode) {
		String orderCreationTime = orderNode.selectSingleNode("CreationTime").getText();
		DateTime dateTime = parseTime(orderCreationTime);
		return dateTime != null ? dateTime.isAfter(validOrderDuration) : false;
	}

	/**
	 * Float.parseFloat accepts forms such as "12", "-5.00" and "1e2"; any exception it throws
	 * gives false.
	 */
	private boolean isNumeric(String str) {
		try {
			Float.parseFloat(str);
		} catch(NumberFormatException ex) {
			return false;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * The last OrderStatus in StatusList is taken as the current status. An empty status list or a
	 * non-integer StatusID throws here, and onEnd drops the order.
	 */
	private boolean isValidShipStatus(Node orderNode) {

		List<Node> orderStatuses = orderNode.selectNodes("StatusList/OrderStatus");

		Node latestOrderStatus = orderStatuses.get(orderStatuses.size() - 1);
		Integer statusId = Integer.parseInt(latestOrderStatus.selectSingleNode("StatusID").getText());

		trace.debug("Latest Order Status ID for this imported order is:" + statusId);

		return yahooOrderStatusIdsToDownload.contains(statusId);

	}

	private OrderAddress getOrderAddress(Node node) {
		OrderAddress orderAddress = new OrderAddress();
		orderAddress.setNameFirst(of(node.selectSingleNode("GeneralInfo/FirstName/text()")));
		orderAddress.setNameLast(of(node.selectSingleNode("GeneralInfo/LastName/text()")));
		orderAddress.setAddress1(of(node.selectSingleNode("AddressInfo/Address1/text()")));
		orderAddress.setAddressApt(of(node.selectSingleNode("AddressInfo/Address2/text()")));
		orderAddress.setZip(of(node.selectSingleNode("AddressInfo/Zip/text()")));
		orderAddress.setCity(of(node.selectSingleNode("AddressInfo/City/text()")));
		orderAddress.setCountryString(of(node.selectSingleNode("AddressInfo/Country/text()")));
		orderAddress.setState(of(node.selectSingleNode("AddressInfo/State/text()")));
		orderAddress.setPhone(of(node.selectSingleNode("GeneralInfo/PhoneNumber/text()")));
		orderAddress.setCompany(of(node.selectSingleNode("GeneralInfo/Company/text()")));
		orderAddress.setEmail(of(node.selectSingleNode("GeneralInfo/Email/text()")));
		return orderAddress;
	}

	/**
	 * The description is the item's Description followed, after a space, by its selected options.
	 * Taxable becomes YES only when the text equals true ignoring case, so TRUE gives YES while
	 * false or 1 gives NO.
	 */
	private void setOrderItem(OrderBox orderBox, Node itemNode, String currency) {
		OrderItem orderItem = new OrderItem();
		orderItem.setBox(orderBox);
		orderItem.setQuantity(DBInt.of(itemNode.selectSingleNode("Quantity/text()")));
		orderItem.setPartNumber(of(itemNode.selectSingleNode("ItemCode/text()")));
		orderItem.setItemId(of(itemNode.selectSingleNode("ItemID/text()")));
		DBString desc = of(itemNode.selectSingleNode("Description/text()"));
		desc = desc.join(getItemAttributes(itemNode), " ");
		orderItem.setDescription(desc);
		orderItem.setUnitPrice(DBMoney.of(DBDouble.of(itemNode.selectSingleNode("UnitPrice/text()")).doubleValue(0.0), currency));
		orderItem.setTaxable(of(itemNode.selectSingleNode("Taxable").getText().equalsIgnoreCase("true") ? "YES" : "NO"));
		orderItem.setUrl(of(itemNode.selectSingleNode("URL/text()")));

		orderBox.addItem(orderItem);
	}

	/**
	 * Each option becomes Name and Value joined with ':', and options are joined with '; '. An
	 * item without a SelectedOptionList gets an empty value.
	 */
	private DBString getItemAttributes(Node itemNode) {
		DBString attributes = of();
		Node optionList = itemNode.selectSingleNode("SelectedOptionList");
		if (optionList == null) return attributes;
		List<Node> options = optionList.selectNodes("Option");
		for (Node option : options) {
			DBString name = of(option.selectSingleNode("Name/text()"));
			DBString value = of(option.selectSingleNode("Value/text()"));
			DBString attribute = of(name).join(value, ":");
			attributes = attributes.join(attribute, "; ");
		}
		return attributes;
	}

	/**
	 * Failures are logged and return null; isValidDuration treats null as out of range, and
	 * parseOrder treats it as no order date.
	 */
	@Nullable public static DateTime parseTime(@NotNull String createdAt) {
		try {
			DateTime orderDate = CoreUtil.dateTime(dateFormat, createdAt);
			return orderDate;
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Maps lower-case status names from the readyToShipOrderStatuses setting to lists of Yahoo
	 * status IDs; some names map to more than one ID.
	 */
	private static Map<String, List<Integer>> statusesMap = CoreUtil.map(new Object[]{
			"unshipped", Arrays.asList(0, 5),
			"partiallyshipped", Arrays.asList(6),
			"partially shipped", Arrays.asList(6),
			"shipped", Arrays.asList(7, 8),
			"fully shipped", Arrays.asList(7, 8),
			"tracked", Arrays.asList(7, 8),

			"ok", Arrays.asList(0),
			"fraudlent", Arrays.asList(1),
			"cancelled", Arrays.asList(2),
			"returned", Arrays.asList(3),
			"on hold", Arrays.asList(4),
			"pending review", Arrays.asList(5),
			"partially shipped", Arrays.asList(6),
			"fully shipped", Arrays.asList(7),
			"tracked", Arrays.asList(8)
	}, String.class, List.class);

	/**
	 * Splits on commas, then trims and lower-cases each name before adding its IDs; unknown names
	 * are ignored. For example, "Unshipped, Shipped" gives [0, 5, 7, 8], and a string with no
	 * known names gives an empty list, which keeps no orders. A null argument throws from split.
	 */
	private ArrayList<Integer> getYahooOrderStatusIdsToDownload(String readyToShipOrderStatuses) {

		String[] statuses = readyToShipOrderStatuses.split(",");
		ArrayList<Integer> yahooOrderStatusIds = new ArrayList<Integer>();

		for (String status : statuses) {

			String statusLowercase = status.trim().toLowerCase();

			if (statusesMap.containsKey(statusLowercase)) {
				yahooOrderStatusIds.addAll(statusesMap.get(statusLowercase));
			}

		}

		trace.debug("Transformed ReadyShipper Order Statuses to Yahoo! Order Status ID ArrayList contains  :" + yahooOrderStatusIds.toString());

		return yahooOrderStatusIds;

	}

	/**
	 * Matching is case-sensitive and UPS is checked first, so "FedEx Ground" maps to FedEx, while
	 * "ups ground" and any other method map to USPS. The trimmed method text is kept as the ship
	 * type.
	 */
	private void setShipInformation(Order order, String shipMethod) {
		if (shipMethod.indexOf("UPS") > -1) {
			order.setShipVia(of("UPS OnLine"));
		} else if (shipMethod.indexOf("FedEx") > -1) {
			order.setShipVia(of("FedEx"));
		} else {
			order.setShipVia(of("USPS"));
		}
		order.setShipType(of(shipMethod.trim()));
	}

	/**
	 * Returns the live list, so later parseFile calls on this parser add to it.
	 */
	public ArrayList<Order> getOrdersList() { return ordersList; }

	/**
	 * Takes effect only for parseFile calls made after it; replaces the 90-day default.
	 */
	public void setValidOrderDuration(@NotNull DateTime since) {
		this.validOrderDuration = since;
	}

	public List<String> getErrors() {
		return errors;
	}

}
