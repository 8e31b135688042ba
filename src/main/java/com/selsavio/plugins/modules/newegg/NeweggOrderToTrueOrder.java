/*
 * Maps one Newegg order JSON object to an Order. It sets ids, the order date, USD amounts, one
 * address used for both billing and shipping, and the ship service. All item lines go into a
 * single box, and any nonzero discount becomes an extra line with a negated price. A JSONException
 * ends the mapping early, and the partly filled order is still returned.
 */
package com.selsavio.plugins.modules.newegg;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeweggOrderToTrueOrder {

    private static Logger trace = Logger.getLogger("trace");
    private static Logger log = Logger.getLogger("log");


    /**
     * Sets all the details for order and its line items, with amounts in USD.
     */
    @NotNull
    public Order toReadyShipperOrder(@NotNull JSONObject sourceOrder) {
        // Created before the try block, so a JSONException still leaves an Order to return.
        Order order = new Order();

        try {

            trace.debug("Order number:" + sourceOrder.optString("OrderNumber") + "    " + sourceOrder.optString("OrderNumber"));
            order.setId(sourceOrder.optString("OrderNumber"));
            // optLong gives 0 when OrderNumber is missing or not numeric. The string id above
            // keeps the raw text.
            order.setNumberId(DBLong.of(sourceOrder.optLong("OrderNumber")));
            // optInt gives 0 for a missing InvoiceNumber, so the invoice number then reads "0".
            order.setInvoiceNumber(DBString.of(String.valueOf(sourceOrder.optInt("InvoiceNumber")), true));
            order.setSource(DBString.of("Newegg"));

            String orderDate = sourceOrder.optString("OrderDate");
            // Parsed with the pattern MM/dd/yyyy HH:mm:ss and stored as whole seconds: getTime()
            // milliseconds are divided by 1000 and truncated, so 5,999 ms becomes 5. An empty date
            // leaves the order date unset.
            if (StringUtils.isNotEmpty(orderDate))
                order.setOrderDate(CoreUtil.date("MM/dd/yyyy HH:mm:ss", orderDate).getTime() / 1000L);

            // No currency field is read, so every amount below is tagged USD.
            String currency = "USD";

            if (sourceOrder.optString("OrderItemAmount") != null)
                order.setSubTotal(getMoney(sourceOrder.optString("OrderItemAmount"), currency));

            if (sourceOrder.optString("ShippingAmount") != null)
                order.setBilledShipCost(getMoney(sourceOrder.optString("ShippingAmount"), currency));

            if (sourceOrder.optString("OrderTotalAmount") != null)
                order.setTotal(getMoney(sourceOrder.optString("OrderTotalAmount"), currency));

            order.setMessage(DBString.of(sourceOrder.optString("Memo")));

            String buyerName = sourceOrder.optString("ShipToFirstName");
            String buyerLastName = sourceOrder.optString("ShipToLastName");

            String addressLine1 = sourceOrder.optString("ShipToAddress1");
            String addressLine2 = sourceOrder.optString("ShipToAddress2");
            // The city name goes into the third address-line slot of OrderAddress.
            String addressLine3 = sourceOrder.optString("ShipToCityName");

            String company = sourceOrder.optString("ShipToCompany");

            String zip = sourceOrder.optString("ShipToZipCode");

            String countryCode = sourceOrder.optString("ShipToCountryCode");
            String stateCode = sourceOrder.optString("ShipToStateCode");


            String buyerEmail = sourceOrder.optString("CustomerEmailAddress");
            // CustomerPhoneNumber is held in salesChannel and passed to OrderAddress right after
            // the country code.
            String salesChannel = sourceOrder.optString("CustomerPhoneNumber");

            OrderAddress shippingAddress = new OrderAddress(
                    DBString.of(company), DBString.of(buyerName), DBString.of(buyerLastName),
                    DBString.of(addressLine1), DBString.of(addressLine2),
                    DBString.of(addressLine3), DBString.of(stateCode),
                    DBString.of(zip), DBString.of(countryCode),
                    DBString.of(salesChannel), DBString.of(buyerEmail), DBBoolean.of());

            // Both addresses come from the ShipTo fields. Billing gets this instance, and shipping
            // gets its clone().
            order.setBillingAddress(shippingAddress);
            order.setShippingAddress(shippingAddress.clone());

            order.setShipType(DBString.of(sourceOrder.optString("ShipService")));

            // A single box holds every item line, including the discount line.
            OrderBox orderBox = new OrderBox();
            order.addBox(orderBox);

            // When ItemInfoList is missing, the order gets no item lines.
            if (sourceOrder.optJSONArray("ItemInfoList") != null) {

                JSONArray itemListArray = sourceOrder.optJSONArray("ItemInfoList");

                for (int i = 0; i < itemListArray.length(); i++) {

                    JSONObject itemObject = itemListArray.getJSONObject(i);

                    OrderItem orderItem = new OrderItem();
                    // The link is set in both directions: the item points at the box here, and the
                    // box adds the item below.
                    orderItem.setBox(orderBox);

                    orderItem.setItemId(DBString.of(itemObject.optString("NeweggItemNumber")));
                    orderItem.setQuantity(DBInt.of(itemObject.optString("OrderedQty")));
                    // Combines the description and the UPC with " - ". For example, "Cable" and
                    // "123" give "Cable - 123".
                    orderItem.setDescription(
                            DBString.of(itemObject.optString("Description") + " - "
                                    + itemObject.optString("UPCCode")));

                    orderItem.setPartNumber(DBString.of(itemObject.optString("SellerPartNumber")));

                    // Only a unit price is set per line, parsed by getMoney in USD.
                    orderItem.setUnitPrice(getMoney(itemObject.optString("UnitPrice"), currency));

                    orderBox.addItem(orderItem);
                }
            }

            // The discount is added as a line item with a negative price
            if (sourceOrder.optDouble("DiscountAmount", 0d) != 0) {

                // Read again as a string so getMoney parses the original text. The optDouble check
                // above only decides whether the line is added, and a missing value counts as 0.
                String discount = sourceOrder.optString("DiscountAmount");

                OrderItem orderItem = new OrderItem();
                orderItem.setBox(orderBox);

                orderItem.setItemId(DBString.of("Discount Item"));
                orderItem.setQuantity(1);
                DBString description = DBString.of("Discount Item ");
                orderItem.setDescription(description);
                orderItem.setPartNumber(description);

                // The price is negated. For example, a DiscountAmount of "5.00" gives one unit at
                // -5.00 USD.
                orderItem.setUnitPrice(getMoney(discount, currency).multiply(DBDecimal.of(-1)));
                // The weight is set explicitly to 0 g for the discount line.
                orderItem.setUnitWeight(DBWeight.of(0d, DBWeight.Unit.G));
                trace.debug("Adding Discount  as line item:" + orderItem.getItemId() + " to order:" + order.getId());
                orderBox.addItem(orderItem);

            }

        } catch (JSONException jsonEx) {
            // A non-object entry in ItemInfoList makes getJSONObject throw, which stops the
            // mapping here. Fields set before that point stay on the returned order.
            trace.error("Unable to process Newegg order JSON. Might not get mandatory fields from Newegg response", jsonEx);
            log.error(jsonEx, jsonEx);
        }


        return order;
    }

    /**
     * Converts some kind of number to money.
     *
     * @param currency ISO 4217 currency code.
     */
    @NotNull
    private DBMoney getMoney(@Nullable String total, String currency) {
        // A null input gives an empty DBMoney. Any other text is parsed by DBDecimal.of and tagged
        // with the currency.
        if (total == null)
            return DBMoney.of();
        return DBMoney.of(DBDecimal.of(total), currency);
    }
}
