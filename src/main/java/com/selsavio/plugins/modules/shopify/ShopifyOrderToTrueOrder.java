/*
 * Converts one Shopify order JSON object into an Order. It fills order-level fields, prices,
 * addresses, customer and payment custom fields and the shipping method, then builds a single box.
 * The box holds one item per line item plus one negative-priced item per discount code.
 * toReadyShipperOrder drives the conversion, calling getAddress for each address object and
 * getMoney for the first shipping line's price. A JSONException thrown part way is logged and the
 * partly filled Order is still returned, so callers can receive an order whose later fields were
 * never set.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.modules.shopify.ws.Shopify;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles shipping data for an order downloaded from Shopify. This parses the
 * shipping data, creates one box and adds all items shipped in original order
 * to the same box.
 */
public class ShopifyOrderToTrueOrder {

	/**
	 * Two loggers are used: trace receives the descriptive error message and the discount debug
	 * lines, log receives only the exception when parsing fails.
	 */
	private static Logger trace = Logger.getLogger("trace");
    private static Logger log = Logger.getLogger("log");

	/**
	 * Transforms a JSONObject representing an Order into ReadyShipper's order
	 * data model.
	 */
	public Order toReadyShipperOrder(JSONObject sourceOrder) {
		// Created before the try so that a JSONException still leaves an order to return.
		Order order = new Order();
		try {
			order.setId(sourceOrder.optString("id"));
			// optLong yields 0 when order_number is absent or not numeric.
			order.setNumberId(DBLong.of(sourceOrder.optLong("order_number")));
			order.setSource(DBString.of("Shopify"));

            String orderDate = sourceOrder.optString("created_at");
			if (StringUtils.isNotEmpty(orderDate)){
				// getTime() is in milliseconds; dividing by 1000 stores epoch seconds, e.g.
				// 1700000000123 ms becomes 1700000000.
				order.setOrderDate(CoreUtil.date("yyyy-MM-dd'T'HH:mm:ss", orderDate).getTime()/1000);
			}
            
			//Calculate required prices, etc.
			String currency = sourceOrder.optString("currency", "USD");
            // Currency falls back to USD when the order has none. A value of exactly 0 skips the
            // setter, so the tax keeps the Order's initial value; subtotal and total below follow
            // the same rule.
            if(sourceOrder.optDouble("total_tax") != 0) {
				order.setTax(DBMoney.of((Double)sourceOrder.optDouble("total_tax"),currency));
			}
            if(sourceOrder.optDouble("subtotal_price") != 0) {
                order.setSubTotal(DBMoney.of((Double)sourceOrder.optDouble("subtotal_price"),currency));
            }
            if(sourceOrder.optDouble("total_price") != 0) {
                order.setTotal(DBMoney.of((Double)sourceOrder.optDouble("total_price"),currency));
            }

            //Save comments / messages associated with this order
            order.setMessage(DBString.of(sourceOrder.optString("note")));

			//Get billing and ship to addresses
			if(sourceOrder.optJSONObject("billing_address") !=null){
				// Each address setter is called only when that address object is present in the
				// JSON.
				order.setBillingAddress(getAddress(sourceOrder.optJSONObject("billing_address")));
			}
			if(sourceOrder.optJSONObject("shipping_address")!=null){
				order.setShippingAddress(getAddress(sourceOrder.optJSONObject("shipping_address")));
			}

            //Get customer no associated with this order if available
            if(sourceOrder.optJSONObject("customer")!=null){
                JSONObject customerDetails = sourceOrder.optJSONObject("customer");
                String customerNum = customerDetails.optString("id");
                // The customer's id is kept as a custom field rather than a typed order field.
                order.setCustom(Order.CustomNames.CUSTOMER_NUMBER, customerNum);
            }

            //Get order payment type. Try to get credit card company - Visa, MAstercard etc. first.
            // If not found fall back to gateway.
            String paymentType = null;
            // The card company from payment_details is preferred; gateway is read only when
            // paymentType is still null after this block.
            if(sourceOrder.optJSONObject("payment_details") !=null) {
                JSONObject paymentDetails = sourceOrder.optJSONObject("payment_details");
                paymentType = paymentDetails.optString("credit_card_company");
            }
            if(paymentType == null){
                paymentType = sourceOrder.optString("gateway");
            }
            order.setCustom(Order.CustomNames.PAYMENT_TYPE, paymentType);

            String customerEmail = sourceOrder.optString("email");
            DBString email = DBString.of(customerEmail);
            // The single order email is copied onto both addresses, so both address getters must
            // return objects at this point.
            order.getBillingAddress().setEmail(email);
            order.getShippingAddress().setEmail(email);

			//Get selected ship type
			JSONArray shippingLines = sourceOrder.optJSONArray("shipping_lines");
			if(shippingLines!=null && shippingLines.length() > 0){
				// Only the first shipping line is used; any further lines are ignored.
				JSONObject shippingLine = shippingLines.optJSONObject(0);
				// getMoney parses the price string into a DBMoney in the order currency.
				order.setBilledShipCost(getMoney(shippingLine.optString("price"), currency));

				//Map the carrier code to a ship via
                String shipVia = shippingLine.optString("code");
                // Matching is a substring test. A code containing UPS maps to the fixed "UPS
                // OnLine" and one containing USPS maps to "USPS"; any other code is stored
                // unchanged.
                if(shipVia.contains("UPS")){
                    order.setShipVia(DBString.of("UPS OnLine"));
                }
                else if(shipVia.contains("USPS")){
                    order.setShipVia(DBString.of("USPS"));
                }
                else {
                    order.setShipVia(DBString.of(shipVia));
                }

                //Sample ship type for USPS = "USPS Priority Mail", for UPS = "Ground"
                String shipType = shippingLine.optString("title");
                if(shipType.contains("USPS")){
                    // Every occurrence of "USPS " is removed, e.g. "USPS Priority Mail" becomes
                    // "Priority Mail".
                    shipType = shipType.replace("USPS ", "");
                }

                order.setShipType(DBString.of(shipType));
			}

			//All items go into a single box
			OrderBox box = new OrderBox();
			// The box is attached before any items are added, so line items and discount items all
			// land in this one box.
			order.addBox(box);

			// Items are copied only when the order has a line_items array; discounts are added
			// either way.
			JSONArray lineItems = sourceOrder.optJSONArray("line_items");
			if(lineItems!=null){
				for(int y=0; y < lineItems.length(); y++){
					// getJSONObject throws JSONException on a non-object entry, which jumps to the
					// catch with the items read so far already in the box.
					JSONObject lineItem = lineItems.getJSONObject(y);

					OrderItem item = new OrderItem();
					item.setBox(box);
					item.setItemId(DBString.of(lineItem.optString("id")));
					// Quantity, price and weight are read as strings and parsed by the DB types;
					// grams sets the unit weight in grams.
					item.setQuantity(DBInt.of(lineItem.optString("quantity")));
					item.setDescription(DBString.of(lineItem.optString("name")));
					item.setPartNumber(DBString.of(lineItem.optString("sku")));
					item.setUnitPrice(DBMoney.of(lineItem.optString("price"), currency));
					item.setUnitWeight(DBWeight.of(lineItem.optString("grams"), DBWeight.Unit.G));

					box.addItem(item);
				}
			}
			// Process discount items
            if(sourceOrder.optJSONArray("discount_codes")!=null){
            	JSONArray discounts = sourceOrder.optJSONArray("discount_codes");
            	for(int i=0; i < discounts.length(); i++){
            		JSONObject discount = discounts.getJSONObject(i);
            		OrderItem item = new OrderItem();
            		item.setBox(box);
            		DBString s = DBString.of(discount.optString("code"));
            		// The item id is built by joining the discount code and "Discount Item" with "
            		// -- " as separator.
            		item.setItemId(s.join(DBString.of("Discount Item")," -- "));
            		item.setQuantity(1);
            		s = DBString.of("Discount Item ");
            		item.setDescription(s);
            		item.setPartNumber(DBString.of(discount.optString("code")));
            		// The amount is negated so the item reduces the order value, e.g. an amount of
            		// "5.00" gives a unit price of -5.00 at quantity 1.
            		item.setUnitPrice(DBMoney.of(discount.optString("amount"), currency).multiply(DBDecimal.of(-1)));
            		item.setUnitWeight(DBWeight.of(0.0, DBWeight.Unit.G));
            		trace.debug("Adding Discount  as line item:"+item.getItemId()+" to order:"+order.getId());
            		box.addItem(item);
            	}
            }

            // Save shopify location id custom field
            order.setCustom(Shopify.CustomNames.SHOPIFY_LOCATION_ID.getName(), sourceOrder.optString("location_id"));
		} catch (JSONException e) {
			// The exception is not rethrown; the caller gets the order as filled up to the failing
			// field.
			trace.error("Unable to process Shopify order JSON. Might not get mandatory fields from Shopify response", e);
            log.error(e, e);
		}

		return order;
	}

	/**
	 * Transforms a JSONOBject representing an OrderAddress into ReadyShipper's
	 * order data model
	 */
	private OrderAddress getAddress(JSONObject sourceOrderAddress) throws JSONException {
		String firstName = sourceOrderAddress.optString("first_name");
		String lastName = sourceOrderAddress.optString("last_name");
		String address1 = sourceOrderAddress.optString("address1");
		String address2 = sourceOrderAddress.optString("address2");
		String city = sourceOrderAddress.optString("city");
		String company = sourceOrderAddress.optString("company");
		String postCode = sourceOrderAddress.optString("zip");
		String countryCode = sourceOrderAddress.optString("country_code");
		String province = sourceOrderAddress.optString("province_code");
		// Falls back to the full province name when province_code is empty or the literal text
		// "null".
		if(province==null || province.isEmpty() || province.equals("null")){
			province = sourceOrderAddress.optString("province");
		}
        String phone = sourceOrderAddress.optString("phone");

		// Arguments follow the OrderAddress constructor order: company, first and last name, two
		// street lines, city, province, postcode, country code and phone, then two empty DB
		// values.
		return new OrderAddress(DBString.of(company), DBString.of(firstName), DBString.of(lastName),
			DBString.of(address1), DBString.of(address2), DBString.of(city), DBString.of(province),
            DBString.of(postCode), DBString.of(countryCode), DBString.of(phone), DBString.of(), DBBoolean.of());
	}

	/**
	 * A null price gives an empty DBMoney instead of being parsed; any other string goes through
	 * DBDecimal.of.
	 */
	private DBMoney getMoney(@Nullable String total, String currency) {
		if (total == null) {
			return DBMoney.of();
		}
		return DBMoney.of(DBDecimal.of(total), currency);
	}
}
