/*
 * Converts WooCommerce order JSON into Order objects that carry billing and shipping addresses,
 * money totals, a shipping method and items placed in boxes. toReadyShipperOrder looks up the
 * store's weight and dimension units once. It then passes them, with each element of the "orders"
 * array, to getOrderFromWooCommerceJson, which reads flat underscore-prefixed fields and walks the
 * "items" array. Each line item is routed by its item_type: shipping lines go to
 * processShippingLineItem, which can override the ship method and cost, while product and coupon
 * lines are built by parseLineItem and placed into boxes. Orders whose JSON cannot be read raise a
 * JSONException, which is logged, and the order is left out of the result.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDecimal;
import com.selsavio.cordage.util.dbtypes.DBDouble;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.plugins.modules.woocommerce.ws.WooCommerce;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WooCommerceOrderToTrueOrder {

    /**
     * Quantity limit for splitting: a product line is split into one box per unit only while its
     * quantity is below this value, so a line of 32 or more units stays in the shared box.
     */
    public static final int MAXIMUM_SHIPS_BY_ITSELF_BOXES = 32;
    private static Logger trace = Logger.getLogger("trace");
    private static Logger log = Logger.getLogger("log");

    /**
     * Returns an empty list, without asking the store for its units, when the "orders" array is
     * absent or empty; otherwise the two unit lookups run once and every order shares them.
     */
    @NotNull
    public List<Order> toReadyShipperOrder(@NotNull WooCommerce woocommerce, @NotNull JSONObject ordersJson, boolean shipsByItself) throws WooCommerceCommunicationException {
        List<Order> orders = new ArrayList<Order>();

        JSONArray ordersJsonArray = ordersJson.optJSONArray("orders");

        if (ordersJsonArray == null || ordersJsonArray.length() == 0) {
            return orders;
        }

        DBLength.Unit wooCommerceStoreDimensionsUnit = getWooCommerceStoreDimensionsUnit(woocommerce);
        DBWeight.Unit wooCommerceStoreWeightUnit = getWooCommerceStoreWeightUnit(woocommerce);

        // A JSONException from one order is logged and that order is skipped, so the remaining
        // orders still convert; other exceptions are not caught here and propagate to the caller.
        for (int i = 0; i < ordersJsonArray.length(); i++) {
            try {
                JSONObject orderJson = ordersJsonArray.getJSONObject(i);
                Order order = getOrderFromWooCommerceJson(woocommerce, orderJson, wooCommerceStoreWeightUnit, wooCommerceStoreDimensionsUnit, shipsByItself);
                orders.add(order);
            } catch (JSONException jsonEx) {
                log.error(jsonEx, jsonEx);
            }
        }

        return orders;
    }


    /**
     * Builds a single order. Empty or missing text fields become null, amounts default to 0 and
     * currency defaults to USD. The given weight and length units apply to every weight and
     * dimension read from the line items, and shipsByItself enables the per-unit box split in the
     * item loop.
     */
    public static Order getOrderFromWooCommerceJson(@NotNull WooCommerce woocommerce, @NotNull JSONObject orderJson, @NotNull DBWeight.Unit weightUnit, @NotNull DBLength.Unit lengthUnit, boolean shipsByItself) throws JSONException {
        Order order = new Order();
        order.setSource(DBString.of("WooCommerce"));

        //Billing Address
        String firstName = StringUtils.isNotEmpty(orderJson.optString("_billing_first_name")) ? orderJson.optString("_billing_first_name") : null;
        String lastName = StringUtils.isNotEmpty(orderJson.optString("_billing_last_name")) ? orderJson.optString("_billing_last_name") : null;
        String addressLine1 = StringUtils.isNotEmpty(orderJson.optString("_billing_address_1")) ? orderJson.optString("_billing_address_1") : null;
        String addressLine2 = StringUtils.isNotEmpty(orderJson.optString("_billing_address_2")) ? orderJson.optString("_billing_address_2") : null;
        String city = StringUtils.isNotEmpty(orderJson.optString("_billing_city")) ? orderJson.optString("_billing_city") : null;
        String company = StringUtils.isNotEmpty(orderJson.optString("_billing_company")) ? orderJson.optString("_billing_company") : null;
        String zip = StringUtils.isNotEmpty(orderJson.optString("_billing_postcode")) ? orderJson.optString("_billing_postcode") : null;
        String countryCode = StringUtils.isNotEmpty(orderJson.optString("_billing_country")) ? orderJson.optString("_billing_country") : null;
        String state = StringUtils.isNotEmpty(orderJson.optString("_billing_state")) ? orderJson.optString("_billing_state") : null;
        String phone = StringUtils.isNotEmpty(orderJson.optString("_billing_phone")) ? orderJson.optString("_billing_phone") : null;
        String email = StringUtils.isNotEmpty(orderJson.optString("_billing_email")) ? orderJson.optString("_billing_email") : null;

        //Shipping Address
        String shippingFirstName = StringUtils.isNotEmpty(orderJson.optString("_shipping_first_name")) ? orderJson.optString("_shipping_first_name") : null;
        String shippingLastName = StringUtils.isNotEmpty(orderJson.optString("_shipping_last_name")) ? orderJson.optString("_shipping_last_name") : null;
        String shippingAddressLine1 = StringUtils.isNotEmpty(orderJson.optString("_shipping_address_1")) ? orderJson.optString("_shipping_address_1") : null;
        String shippingAddressLine2 = StringUtils.isNotEmpty(orderJson.optString("_shipping_address_2")) ? orderJson.optString("_shipping_address_2") : null;
        String shippingCity = StringUtils.isNotEmpty(orderJson.optString("_shipping_city")) ? orderJson.optString("_shipping_city") : null;
        String shippingCompany = StringUtils.isNotEmpty(orderJson.optString("_shipping_company")) ? orderJson.optString("_shipping_company") : null;
        String shippingZip = StringUtils.isNotEmpty(orderJson.optString("_shipping_postcode")) ? orderJson.optString("_shipping_postcode") : null;
        String shippingCountryCode = StringUtils.isNotEmpty(orderJson.optString("_shipping_country")) ? orderJson.optString("_shipping_country") : null;
        String shippingState = StringUtils.isNotEmpty(orderJson.optString("_shipping_state")) ? orderJson.optString("_shipping_state") : null;
        // Unlike the other shipping fields, phone and email fall back to the billing values when
        // the shipping ones are empty, so the shipping address still carries contact details.
        String shippingPhone = StringUtils.isNotEmpty(orderJson.optString("_shipping_phone")) ? orderJson.optString("_shipping_phone") : phone;
        String shippingEmail = StringUtils.isNotEmpty(orderJson.optString("_shipping_email")) ? orderJson.optString("_shipping_email") : email;

        //Amounts
        DBDouble cartDiscount = StringUtils.isNotEmpty(orderJson.optString("_cart_discount")) ? DBDouble.of(orderJson.optString("_cart_discount")) : DBDouble.of(0D);
        DBDouble orderDiscount = StringUtils.isNotEmpty(orderJson.optString("_order_discount")) ? DBDouble.of(orderJson.optString("_order_discount")) : DBDouble.of(0D);
        DBDouble shipping = StringUtils.isNotEmpty(orderJson.optString("_order_shipping")) ? DBDouble.of(orderJson.optString("_order_shipping")) : DBDouble.of(0D);
        DBDouble shippingTax = StringUtils.isNotEmpty(orderJson.optString("_order_shipping_tax")) ? DBDouble.of(orderJson.optString("_order_shipping_tax")) : DBDouble.of(0D);
        DBDouble orderTax = StringUtils.isNotEmpty(orderJson.optString("_order_tax")) ? DBDouble.of(orderJson.optString("_order_tax")) : DBDouble.of(0D);
        DBDouble orderTotal = StringUtils.isNotEmpty(orderJson.optString("_order_total")) ? DBDouble.of(orderJson.optString("_order_total")) : DBDouble.of(0D);

        //Payment and Shipping method
        String paymentMethod = StringUtils.isNotEmpty(orderJson.optString("_payment_method")) ? orderJson.optString("_payment_method") : null;
        String paymentMethodTitle = StringUtils.isNotEmpty(orderJson.optString("_payment_method_title")) ? orderJson.optString("_payment_method_title") : null;
        String shipMethod = StringUtils.isNotEmpty(orderJson.optString("_shipping_method")) ? orderJson.optString("_shipping_method") : null;
        String shipMethodTitle = StringUtils.isNotEmpty(orderJson.optString("_shipping_method_title")) ? orderJson.optString("_shipping_method_title") : null;
        String currency = StringUtils.isNotEmpty(orderJson.optString("_order_currency")) ? orderJson.optString("_order_currency") : "USD";
        // The displayed id comes from the first non-empty of several number fields, while the
        // numeric id set below always comes from the raw "id" field.
        String id = extractPrimaryId(orderJson);

        String customerNum = StringUtils.isNotEmpty(orderJson.optString("_customer_user")) ? orderJson.optString("_customer_user") : null;

        order.setId(id);
        order.setNumberId(DBLong.of(String.valueOf(orderJson.optString("id")), true));

        //Order Date as UnixTime Stamp
        String orderDate = orderJson.optString("date");
        if (StringUtils.isNotEmpty(orderDate)) {
            // With time zone support the date string must carry an offset such as +02:00; without
            // it, the text is read as local time in the JVM default zone. The parsed instant is
            // stored as whole Unix seconds, so 1500000000123 ms becomes 1500000000.
            DateTimeFormatter format = DateTimeFormat.forPattern(woocommerce.serverPluginHasTimeZoneSupport() ? "yyyy-MM-dd' 'HH:mm:ssZZ" : "yyyy-MM-dd' 'HH:mm:ss").withZone(DateTimeZone.getDefault());
            DateTime dateTime = format.parseDateTime(orderDate);
            order.setOrderDate(dateTime.getMillis() / 1000);
        }

        String customerNote = orderJson.optString("excerpt");
        // The excerpt holds the customer note as HTML. Only the first <p> and the first </p> are
        // removed before entities are decoded, so "<p>Leave at door &amp; ring</p>" becomes "Leave
        // at door & ring"; an empty note is stored unchanged.
        if (StringUtils.isNotEmpty(customerNote)) {
            customerNote = StringEscapeUtils.unescapeHtml4(
                    customerNote.replaceFirst("<p>", "").replaceFirst("</p>", "")
            );
        }

        order.setMessage(DBString.of(customerNote));

        OrderAddress billingAddress = new OrderAddress(DBString.of(company),
                DBString.of(firstName),
                DBString.of(lastName),
                DBString.of(addressLine1),
                DBString.of(addressLine2),
                DBString.of(city),
                DBString.of(state),
                DBString.of(zip),
                DBString.of(countryCode),
                DBString.of(phone),
                DBString.of(email),
                DBBoolean.of());

        order.setBillingAddress(billingAddress);


        OrderAddress shippingAddress = new OrderAddress(DBString.of(shippingCompany),
                DBString.of(shippingFirstName),
                DBString.of(shippingLastName),
                DBString.of(shippingAddressLine1),
                DBString.of(shippingAddressLine2),
                DBString.of(shippingCity),
                DBString.of(shippingState),
                DBString.of(shippingZip),
                DBString.of(shippingCountryCode),
                DBString.of(shippingPhone),
                DBString.of(shippingEmail),
                DBBoolean.of());
        order.setShippingAddress(shippingAddress);

        // Tax combines shipping tax and order tax in the order currency, e.g. 2 + 8 = 10.
        order.setTax(DBMoney.of(shippingTax.doubleValue(0D) + orderTax.doubleValue(0D), currency));
        // A shipping line item processed later in the loop may replace this value with its own
        // cost.
        order.setBilledShipCost(DBMoney.of(shipping.doubleValue(0D), currency));
        // Subtotal is rebuilt by adding the discounts back and taking the taxes out. For example,
        // total 110, cart discount 5, shipping tax 2 and order tax 8 give 110 + 5 - 2 - 8 = 105.
        // Shipping cost, billed separately, is subtracted as well.
        order.setSubTotal(DBMoney.of(orderTotal.doubleValue(0D) + cartDiscount.doubleValue(0D) + orderDiscount.doubleValue(0D) - shippingTax.doubleValue(0D) - orderTax.doubleValue(0D) - shipping.doubleValue(0D), currency));
        order.setTotal(DBMoney.of(orderTotal.doubleValue(0D), currency));

        // The readable payment title is preferred; the method id is used only when the title is
        // empty.
        order.setCustom(Order.CustomNames.PAYMENT_TYPE, paymentMethodTitle != null ? paymentMethodTitle : paymentMethod);
        order.setCustom(Order.CustomNames.CUSTOMER_NUMBER, customerNum);

        // Ship via and ship type start from the order-level method fields; a shipping line item
        // below overwrites the type, and also the via when its method id names a known carrier.
        order.setShipVia(DBString.of(shipMethod));
        order.setShipType(DBString.of(shipMethodTitle));


        OrderBox box = null;
        JSONArray lineItems = orderJson.optJSONArray("items");

        // A missing "items" array leaves the order without items or boxes.
        for (int lineIndex = 0; lineItems != null && lineIndex < lineItems.length(); lineIndex++) {
            JSONObject lineItem = lineItems.getJSONObject(lineIndex);

            // Product and coupon types match ignoring case, while shipping must match exactly;
            // lines of any other type fall through both branches and are skipped.
            boolean isRealItem = "line_item".equalsIgnoreCase(lineItem.optString("item_type"));
            boolean isDiscountItem = "coupon".equalsIgnoreCase(lineItem.optString("item_type"));
            boolean isShipping = "shipping".equals(lineItem.optString("item_type"));

            if (isShipping) {
                processShippingLineItem(order, lineItem, currency);
            } else if (isRealItem || isDiscountItem) {
                OrderItem item = parseLineItem(lineItem, currency, weightUnit, isRealItem, isDiscountItem);
                // Only product lines are split, and only when shipsByItself is set and the
                // quantity is under the limit: a quantity of 3 yields three new boxes, each
                // holding a one-unit copy. A quantity of 0 passes the check, but the loop then
                // adds no box, so the item is dropped; coupons and larger quantities go to the
                // else branch.
                if (!isDiscountItem && shipsByItself && item.getQuantity().intValue() < MAXIMUM_SHIPS_BY_ITSELF_BOXES) {
                    trace.debug("Splitting item " + item + " into " + item.getQuantity() + " boxes (shipsByItself)");
                    for (int i = 0; i < item.getQuantity().intValue(); i++) {
                        OrderBox aBox = new OrderBox();
                        order.addBox(aBox);

                        OrderItem copy = item.visualCopy();
                        copy.setQuantity(1);

                        aBox.addItem(copy);
                        // Split boxes have no named container. Their dimensions and weight come
                        // from the line item in the store units, and because each box holds one
                        // unit, the box weight is the unit weight.
                        aBox.setContainer(null);

                        if (StringUtils.isNotEmpty(lineItem.optString("_length")))
                            aBox.setContainerLength(DBLength.of(lineItem.optString("_length"), lengthUnit));

                        if (StringUtils.isNotEmpty(lineItem.optString("_width")))
                            aBox.setContainerWidth(DBLength.of(lineItem.optString("_width"), lengthUnit));

                        if (StringUtils.isNotEmpty(lineItem.optString("_height")))
                            aBox.setContainerHeight(DBLength.of(lineItem.optString("_height"), lengthUnit));

                        if (StringUtils.isNotEmpty(lineItem.optString("_weight")))
                            aBox.setWeight(DBWeight.of(lineItem.optString("_weight"), weightUnit));

                    }
                } else {
                    trace.debug("Placing item " + item + " into main box (!shipsByItself)");

                    // Unsplit items and every coupon go into the box at index 0 returned by
                    // getOrCreateBox, so several such lines accumulate in that same box.
                    OrderBox aBox = order.getOrCreateBox(0);
                    aBox.addItem(item);
                }
            }

        }

        return order;
    }


    /**
     * Tries the formatted order number, then the plain order number, then the order key, and
     * finally the raw id, returning the first non-empty one; if "id" is absent too, the result is
     * the empty string that optString returns.
     */
    @NotNull
    private static String extractPrimaryId(@NotNull JSONObject orderJson) {
        String value = orderJson.optString("_order_number_formatted");
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }

        value = orderJson.optString("_order_number");
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }

        value = orderJson.optString("_order_key");
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }

        return orderJson.optString("id");
    }

    /**
     * Applies one shipping line to the order. The ship type is set from item_name unconditionally,
     * so when there are several shipping lines, the last one wins.
     */
    public static void processShippingLineItem(Order order, JSONObject lineItem, String currency) {
        DBString shipName = DBString.of(lineItem.optString("item_name", null));
        order.setShipType(shipName);

        DBString methodId = DBString.of(lineItem.optString("method_id", null));
        // The carrier is recognised by its prefix appearing anywhere in the method id, so
        // "fedex:ground" gives FedEx; an unrecognised or missing id leaves ship via as set from
        // _shipping_method.
        if (methodId.toString("").contains("usps:")) {
            order.setShipVia(DBString.of("USPS"));
        } else if (methodId.toString("").contains("fedex:")) {
            order.setShipVia(DBString.of("FedEx"));
        } else if (methodId.toString("").contains("ups:")) {
            order.setShipVia(DBString.of("UPS OnLine"));
        }

        // The cost is parsed in the order currency. It replaces the billed ship cost set from
        // _order_shipping. An unparsable cost keeps the earlier value.
        DBString cost = DBString.of(lineItem.optString("cost", null));
        if (!cost.isEmpty()) {
            try {
                DBMoney shipCost = DBMoney.of(cost.toString(""), currency);
                order.setBilledShipCost(shipCost);
            } catch (Exception e) {
                // ignore an unparsable cost
            }
        }
    }

    /**
     * Builds one OrderItem from a product or coupon line. Products take their quantity from _qty
     * while coupons always count 1; pick and url are left empty, and the unit weight is set only
     * when _weight is present.
     */
    @NotNull
    public static OrderItem parseLineItem(@NotNull JSONObject lineItem, @NotNull String currency, DBWeight.Unit weightUnit, boolean isRealItem, boolean isDiscountItem) {

        int quantity = isRealItem ? DBInt.of(lineItem.optString("_qty")).intValue() : 1;
        DBString itemID;
        DBString partNumber;
        DBString desc;
        DBMoney unitPrice;
        DBString taxable;

        if (!isDiscountItem) {
            // A non-blank variation id identifies the exact variant and is used instead of the
            // parent product id.
            itemID = DBString.of(StringUtils.isNotBlank(lineItem.optString("_variation_id")) ? lineItem.optString("_variation_id") : lineItem.optString("_product_id"));
            partNumber = DBString.of(lineItem.optString("_sku"));

            String title = lineItem.optString("item_name");
            // The description starts with the title and two spaces, then appends "Name=Value; "
            // for each attribute_ key, in the order the JSON key iterator returns them.
            desc = DBString.of(title + "  ");
            Iterator<String> itemAttribIterator = lineItem.keys();

            while (itemAttribIterator.hasNext()) {
                String itemAttribKey = itemAttribIterator.next();
                if (itemAttribKey.startsWith("attribute_")) {
                    String value = lineItem.optString(itemAttribKey);
                    // Cuts the prefix by length, 13 characters for attribute_pa_ and 10 for
                    // attribute_, so attribute_pa_color=red gives "Color=Red; " and
                    // attribute_size=large gives "Size=Large; ".
                    desc = desc.plus(DBString.of(StringUtils.capitalize(itemAttribKey.substring(itemAttribKey.startsWith("attribute_pa_") ? 13 : 10)) + "=" + StringUtils.capitalize(value) + "; "));
                }
            }

            String lineItemPrice = lineItem.optString("_price");
            // An empty _price gives an empty money value rather than zero.
            unitPrice = lineItemPrice != null && !lineItemPrice.isEmpty() ? DBMoney.of(lineItemPrice, currency) : DBMoney.of();
            // Only the exact status "taxable" marks the item taxable; any other value, including a
            // missing one, gives NO.
            taxable = DBString.of("taxable".equals(lineItem.optString("_tax_status")) ? "YES" : "NO");
        } else {
            DBString discountCode = DBString.of(lineItem.optString("item_name"));
            // A coupon line's id is "Discount Item" joined to the coupon name with " -- " as
            // separator, and the coupon name also serves as its part number.
            itemID = DBString.of("Discount Item").join(discountCode, " -- ");
            partNumber = DBString.of(lineItem.optString("item_name"));
            desc = DBString.of("Discount Item ");
            trace.debug("Discount Item: " + lineItem.optString("discount_amount"));
            // The discount amount is negated so that the line lowers the order value, e.g. 5.00
            // becomes -5.00 at quantity 1.
            unitPrice = DBMoney.of(lineItem.optString("discount_amount"), currency).multiply(DBDecimal.of(-1));
            taxable = DBString.of("NO");
        }

        DBString pick = DBString.of();
        DBString url = DBString.of();

        OrderItem orderItem = new OrderItem(quantity, itemID, partNumber, desc, unitPrice, taxable, pick, url);

        if (StringUtils.isNotEmpty(lineItem.optString("_weight")))
            orderItem.setUnitWeight(DBWeight.of(lineItem.optString("_weight"), weightUnit));

        return orderItem;

    }


    @NotNull
    private DBWeight.Unit getWooCommerceStoreWeightUnit(@NotNull WooCommerce woocommerce) {
        try {
            String value = woocommerce.getWooCommerceStoreWeightUnit();

            if ("g".equalsIgnoreCase(value)) {
                return DBWeight.Unit.G;
            } else if ("kg".equalsIgnoreCase(value)) {
                return DBWeight.Unit.KG;
            } else if ("oz".equalsIgnoreCase(value)) {
                return DBWeight.Unit.OZ;
            } else {
                return DBWeight.Unit.LBS; // use default, in case value is unknown
            }

        } catch (WooCommerceCommunicationException e) {
            log.error(e, e);
            return DBWeight.Unit.LBS; // use default, in case of error
        }
    }

    @NotNull
    private DBLength.Unit getWooCommerceStoreDimensionsUnit(@NotNull WooCommerce woocommerce) {
        try {
            String value = woocommerce.getWooCommerceStoreDimensionsUnit();

            if ("m".equalsIgnoreCase(value)) {
                return DBLength.Unit.M;
            } else if ("cm".equalsIgnoreCase(value)) {
                return DBLength.Unit.CM;
            } else if ("mm".equalsIgnoreCase(value)) {
                return DBLength.Unit.MM;
            } else if ("in".equalsIgnoreCase(value)) {
                return DBLength.Unit.IN;
            } else {
                return DBLength.Unit.IN; // use default, in case value is unknown
            }

        } catch (WooCommerceCommunicationException e) {
            log.error(e, e);
            return DBLength.Unit.IN; // use default, in case of error
        }
    }


}
