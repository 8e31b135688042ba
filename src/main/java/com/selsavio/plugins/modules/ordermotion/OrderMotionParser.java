/*
 * Turns an OrderMotion information response into an Order ready for import. parseOrder stores the
 * document in the static doc field, selects the response root named after the request mode, and
 * rejects error and pending responses. It then fills the order's id, addresses, charges and
 * payment details, and puts the line items into a single box. getAddress reads from that shared
 * doc field, so it only works during a parseOrder call. getDescription builds each item's
 * description from the product name and, when the setting is on, its dimension values. Amounts are
 * read as USD and weights as pounds.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.cordage.xml.MissingRootException;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.cordage.xml.XMLResponseSubDocument;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OrderMotionParser {
	private static Logger log = Logger.getLogger(OrderMotionParser.class);
	/**
	 * Set by each parseOrder call and read by getAddress; it keeps the last parsed document until
	 * the next call replaces it.
	 */
	private static XMLResponseDocument doc;

	@Nullable
	private static OrderAddress getAddress (String path, boolean isShipping) {
		// Only the first matching address element is used; no match gives null, which parseOrder
		// treats as invalid address information.
		XMLResponseSubDocument[] address = doc.getSubList(path);
		
		if (address == null || address.length == 0) {
			return null;
		}
		
		// Shipping addresses take the phone from FullPhone and billing addresses from PhoneNumber;
		// every other field uses the same element name for both.
		return new OrderAddress(
				address[0].getOne("Company"),
				address[0].getOne("Firstname"), address[0].getOne("Lastname"),
				address[0].getOne("Address1"), address[0].getOne("Address2"),
				address[0].getOne("City"), address[0].getOne("State"),
				address[0].getOne("ZIP"), address[0].getOne("Country"),
				address[0].getOne(isShipping ? "FullPhone" : "PhoneNumber"),
				address[0].getOne("Email"));
		
	}
	
	private static DBString getDescription(XMLResponseSubDocument lineItem) {

		DBString prodDesc = lineItem.getOne("ProductName");
		DBString result = prodDesc;

		// Attributes are appended only when an account is configured and the import-attributes
		// setting is true; otherwise the plain product name is returned.
		if (OrderMotionSettings.isConfigured()
				&& OrderMotionSettings.getImportItemAttr()) {

			DBString li1 = lineItem.getOne("DimensionData/DimensionValue1");
			DBString li2 = lineItem.getOne("DimensionData/DimensionValue2");
			DBString li3 = lineItem.getOne("DimensionData/DimensionValue3");

			StringBuilder description = new StringBuilder();
			// Each non-empty value but the third is followed by a separator, so a trailing
			// separator remains only when the last value present is the first or second.
			if (!li1.isEmpty()) {
				description.append(li1.toString()).append(", ");
			}
			if (!li2.isEmpty()) {
				description.append(li2.toString()).append(", ");
			}
			if (!li3.isEmpty()) {
				description.append(li3.toString());
			}
			// Strips that trailing separator; e.g. values Red, empty, empty build "Red, " which
			// becomes "Red".
			if (description.length() > 1 && description.substring(description.length() - 2).equals(", ")) {

				description.delete(description.length() - 2,
						description.length());
			}
			// Wraps the values in parentheses, so Red, empty, L gives "(Red, L)" and a product
			// named Widget becomes "Widget (Red, L)".
			description.insert(0, "(").append(")");

			// With no dimension values the string is just "()", and the product name is kept
			// unchanged.
			if (description.toString().equals("()")) {
				result = prodDesc;
			} else {
				result = DBString.of(prodDesc.toString() + " " + description.toString().trim());
			}
		}
		
		return result;
	}

	/**
	 * Throws OrderMotionParseException when the root doesn't match the mode, the response carries
	 * an error, the order is pending or it has no number; a missing address only adds a message
	 * console line and parsing goes on.
	 */
	public static Order parseOrder(XMLResponseDocument paramDoc, OrderMotionInformationRequest.Mode mode) throws OrderMotionParseException {
		
		Order order = new Order();
		order.setSource(DBString.of("OrderMotion"));

		doc = paramDoc;
		String prefix = mode.toString();
		try {
			// The root element name is the mode's name plus InformationResponse, so a response of
			// another request type fails here.
			doc.setRoot(prefix + "InformationResponse");
		} catch (MissingRootException e1) {
			throw new OrderMotionParseException("Received unexpected response type.");
		}
		
		DBString error = doc.getOne("ErrorData/Error");
		if (!error.isEmpty()) {
			throw new OrderMotionParseException("OrderMotion returned an error: " + error);
		}
		
		DBString orderNumber = doc.getOne("OrderHeader/OrderNumber");
		DBString[] status = doc.getAttributeList("OrderHeader/OrderStatus/@statusCode");
		// Rejects only when exactly one status code is present and it is 0.
		if (status.length == 1 && status[0].equals(DBString.of("0"))) {
			throw new OrderMotionParseException("The order " + orderNumber + " is in Pending status and cannot be imported");
		}
		DBString orderId = doc.getOne("ShippingInformation/Shipment/ShipmentNumber");
		DBString shipInstructions = doc.getOne("ShippingInformation/SpecialInstructions");
		// The shipment number is preferred as the order id, with the order number as the fallback.
		if (orderId.isEmpty()) orderId = orderNumber;
		
		if (orderId.isEmpty()) {
			
			throw new OrderMotionParseException("OrderMotion provided an order without a number.");
		}
		
		order.setId(orderId.toString());
		if (orderNumber.isSet()) order.setOrderNumber(DBLong.of(orderNumber.toString(), true));
		if (shipInstructions.isSet()) order.setMessage(shipInstructions);
		
		OrderAddress billAddress = getAddress("Customer/Address[@type='BillTo']", false);
		if (billAddress != null) {
			order.setBillingAddress(billAddress);
		} else {
			// A missing billing address is reported, but the order is still returned without one.
			OrderMotionImportException e = new OrderMotionImportException(
					prefix, orderNumber.toString(),
					"The address information is invalid.");
			MessageConsole.addLineToHeader("Import Error",
					"OrderMotion Import Error", e.getMessage());
		}
		
		OrderAddress shipAddress = getAddress("ShippingInformation/Address[@type='ShipTo']", true);
		if (shipAddress != null) {
			order.setShippingAddress(shipAddress);
		} else if (billAddress !=  null) {
			order.setShippingAddress(billAddress);
		} else {
			OrderMotionImportException e = new OrderMotionImportException(
					prefix, orderNumber.toString(),
					"The address information is invalid.");
			MessageConsole.addLineToHeader("Import Error",
					"OrderMotion Import Error", e.getMessage());
		}
	
		order.setBilledShipCost(DBMoney.of(doc.getOne("ShippingInformation/ShippingAmount").toString(), "USD"));
		order.setTax(DBMoney.of(doc.getOne("OrderHeader/Tax").toString(), "USD"));
		// Import time is stored in whole seconds since the epoch.
		order.setImportTime(DBLong.of(System.currentTimeMillis() / 1000l));
		// 0 is the fallback value passed for the order date.
		order.setOrderDate(doc.getOneDateTime("OrderHeader/OrderDate").longValue(0));
		
	
	/*****************
	 *	Ship Method
	 */
		DBString[] shipMethodList = doc.getAttributeList("ShippingInformation/Method/@carrierName");
		if (shipMethodList != null && shipMethodList.length > 0) {
			shipMethodList[0].toString();
		}
		
		
		// The ship type comes from the Method element's text.
		order.setShipType(DBString.of(doc.getOne("ShippingInformation/Method")));

	/**************
	 *	Customer Number
	 */
		DBString[] customerNumberList = doc.getAttributeList("Customer/@number");
		// Only the first Customer number attribute is stored, as a custom field.
		if (customerNumberList != null && customerNumberList.length > 0) {
			String customerNumber = customerNumberList[0].toString();
			order.setCustom(Order.CustomNames.CUSTOMER_NUMBER, customerNumber);
		}
		
		DBString[] paymentTypeList = doc.getAttributeList("Payment/@type");
		
		if (paymentTypeList != null && paymentTypeList.length > 0) {
			// The payment type attribute must be an integer; other text throws
			// NumberFormatException out of parseOrder.
			Integer paymentTypeInt = new Integer(paymentTypeList[0].toString());
			String paymentType;
			String[] paymentTypes = {"Free", "Credit Card", "Cash", "Check", "Money Order",
					"C.O.D.", "Open Invoice", "Electronic Check", "Other", "Intra Transfer",
					"Pre-Bill", "Gift Certificate", "", "PayPal"};
			
			// The code indexes the name table, e.g. type 1 gives Credit Card and 13 gives PayPal;
			// 14 or more sets no payment type.
			if(paymentTypeInt != null && paymentTypeInt < paymentTypes.length) {
				paymentType = paymentTypes[paymentTypeInt];
				order.setCustom(Order.CustomNames.PAYMENT_TYPE, paymentType);
			}
			
		}
		
		try {
			// A total that can't be converted is logged, and parsing continues without it.
			order.setTotal(DBMoney.of(doc.getOne("OrderHeader/TotalAmount").toString(), "USD"));
		} catch(Exception e) {
			log.error(e, e);
		}
		
	
		OrderBox box = new OrderBox();
		// The box weight is taken from TotalWeight in pounds unless the use-imported-weight
		// setting is false; an unset setting counts as true.
		if (OrderMotionSettings.doesUseImportedWeight()) {
			box.setWeight(DBWeight.of(doc.getOne("ShippingInformation/Shipment/TotalWeight").toString(),
				DBWeight.Unit.LBS));
		}
		// Every line item of this shipment goes into this one box.
		order.addBox(box);

		XMLResponseSubDocument[] list = doc.getSubList("OrderDetail/LineItem");
		
		for (int i = 0; i < list.length; i++) {
			XMLResponseSubDocument subdoc = list[i];
			if (subdoc.getOne("ShipmentNumber[@thisShipment='False']").isSet()) {
				// Line items belonging to another shipment are taken out of this order's totals.
				DBMoney allocatedSH = DBMoney.of(subdoc.getOne("AllocatedSH").toString(), "USD");
				DBMoney tax = DBMoney.of(subdoc.getOne("Tax").toString(), "USD");
				order.setBilledShipCost(order.getBilledShipCost().substract(allocatedSH));
				order.setTax(order.getTax().substract(tax));
				// E.g. a total of 50.00 with an other-shipment item of AllocatedSH 2.00, Tax 1.00
				// and TotalPrice 10.00 drops to 37.00, while ship cost falls by 2.00 and tax by
				// 1.00.
				order.setTotal(order.getTotal().substract(allocatedSH.add(tax).add(
					DBMoney.of(subdoc.getOne("TotalPrice").toString(), "USD"))));
			} else {

				// Price, Quantity and TotalPrice must parse as numbers; other text throws
				// NumberFormatException out of parseOrder.
				double unitPrice = new Double(subdoc.getOne("Price").toString());
				int qty = new Integer(subdoc.getOne("Quantity").toString());
				Double totalPrice = new Double(subdoc.getOne("TotalPrice").toString());
				
				// A zero unit price falls back to the line total spread over the quantity, e.g.
				// 10.00 over 4 gives 2.50; a quantity of 0 here gives a non-finite price.
				unitPrice = (unitPrice == 0) ? totalPrice / qty : unitPrice;
				
				// The item code fills both code arguments, the unit price is stored in USD and the
				// pick location comes from PickLocation.
				OrderItem item = OrderItem.createItemInBox(
					box, qty,
					subdoc.getOne("ItemCode"),
					subdoc.getOne("ItemCode"),
					getDescription(subdoc),
					DBMoney.of(DBDecimal.of(Double.valueOf(unitPrice)), "USD"), DBString.of(),
					subdoc.getOne("PickLocation"),
					DBString.of());

				if (OrderMotionSettings.doesImportItemWeight()) {
					// The Weight element is read in pounds and divided by the quantity, so 6 lbs
					// on a line of 3 gives 2 lbs per unit; an unset weight is skipped.
					DBWeight itemUnitWeight = DBWeight.of(subdoc.getOne("DimensionData/Weight").toString(null), DBWeight.Unit.LBS);
					if (itemUnitWeight.isSet()) {
						try {
							item.setUnitWeight(itemUnitWeight.divide(qty));
						} catch (DBUnsetException e) {
							log.error(e, e);
						}
					}
				}
				// Sums TotalPrice over this shipment's items, starting from 0 while no subtotal is
				// set; other-shipment items are not included.
				order.setSubTotal(DBMoney.of(subdoc.getOne("TotalPrice").toString(), "USD")
						.add(order.getSubTotal().isSet() ? order.getSubTotal() : DBMoney.of("0", "USD"))
				);
			}
		}
		return order;
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private OrderMotionParser() {}
}
