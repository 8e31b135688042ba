/*
 * Builds an Order from one BigCommerce order JSON object, fetching the linked shipping address,
 * line items and coupons through the BigCommerce instance given to the constructor.
 * toReadyShipperOrder first fills header fields and money, then billing and shipping addresses via
 * getAddress, then creates one OrderBox and adds to it each top-level product, one negative-priced
 * item per numeric applied discount, and one negative-priced item per coupon. A JSONException
 * raised during conversion stops the remaining steps but is only logged, so the caller still
 * receives the partly filled order. BigCommerceException from the remote calls propagates to the
 * caller.
 */
package com.selsavio.plugins.modules.bigcommerce.ws;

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
import com.selsavio.plugins.modules.bigcommerce.BigCommerceException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert BigCommerce order information to {@link Order} from web services
 * information.
 * 
 * 
 */
public class BigCommerceOrderToTrueOrder {
	private static Logger trace = Logger.getLogger("trace");
	private static Logger log = Logger.getLogger(BigCommerceOrderToTrueOrder.class);

	/**
	 * Supplies the remote calls and the weight unit description used for every product item.
	 */
	public BigCommerce bigcommerce;

	public BigCommerceOrderToTrueOrder(@NotNull BigCommerce bigcommerce) {
		this.bigcommerce = bigcommerce;
	}

	public Order toReadyShipperOrder(JSONObject sourceOrder) throws BigCommerceException {

		Order order = new Order();

		try {
			// The same "id" is stored as a string and as a long; optLong gives 0 when it is
			// missing or not numeric.
			order.setId(sourceOrder.optString("id"));
			order.setNumberId(DBLong.of(sourceOrder.optLong("id")));
			order.setSource(DBString.of("BigCommerce"));

			String orderDate = sourceOrder.optString("date_created");
			if (StringUtils.isNotEmpty(orderDate)) {
				// Parses the date with an RFC-style pattern and divides getTime() milliseconds by
				// 1000 to store epoch seconds.
				order.setOrderDate(CoreUtil.date("EEE, dd MMM yyyy HH:mm:ss Z", orderDate).getTime() / 1000);
			}
			// Currency defaults to "USD" and is applied to every money value in the order,
			// including items, discounts and coupons.
			String currency = sourceOrder.optString("currency_code", "USD");
			// Zero amounts leave tax, subtotal and total unset instead of storing a zero value.
			if (sourceOrder.optDouble("total_tax") != 0) {
				order.setTax(DBMoney.of(sourceOrder.optDouble("total_tax"), currency));
			}
			if (sourceOrder.optDouble("subtotal_ex_tax") != 0)
				order.setSubTotal(DBMoney.of(sourceOrder.optDouble("subtotal_ex_tax"), currency));
			if (sourceOrder.optDouble("total_inc_tax") != 0)
				order.setTotal(DBMoney.of(sourceOrder.optDouble("total_inc_tax"), currency));

			order.setMessage(DBString.of(sourceOrder.optString("customer_message")));
			order.setPaymentType(DBString.of(sourceOrder.optString("payment_method")));
			String customerNum = sourceOrder.optString("customer_id");
			order.setCustom(Order.CustomNames.CUSTOMER_NUMBER, customerNum);

			if (sourceOrder.optJSONObject("billing_address") != null) {
				// The billing address is mapped from the embedded object; no extra request is made
				// for it.
				order.setBillingAddress(getAddress(sourceOrder.optJSONObject("billing_address"), sourceOrder, null));
			}

			// "shipping_addresses" is a link object: its "url" is fetched and only the first
			// address returned is used, supplying ship-via, ship type, billed shipping cost
			// (cost_inc_tax) and the shipping address.
			if (sourceOrder.optJSONObject("shipping_addresses") != null) {
				JSONObject shipping_addresses = sourceOrder.optJSONObject("shipping_addresses");
				String shippingAddressesUrl = shipping_addresses.optString("url");
				JSONObject shippingAddress = bigcommerce.getFirstShippingAddress(shippingAddressesUrl);
				String shippingMethod = shippingAddress.optString("shipping_method");
				order.setShipVia(DBString.of(shippingMethod));
				order.setShipType(DBString.of(shippingMethod));
				order.setBilledShipCost(getMoney(shippingAddress.optString("cost_inc_tax"), currency));
				order.setShippingAddress(getAddress(shippingAddress, sourceOrder, order));
			}
			// A single box receives every product, discount and coupon item created below.
			OrderBox box = new OrderBox();

			order.addBox(box);

			if (sourceOrder.optJSONObject("products") != null) {
				JSONObject products = sourceOrder.optJSONObject("products");
				String lineItemsUrl = products.optString("url");
				JSONArray lineItems = bigcommerce.getJSONArrayResponseFromURL(lineItemsUrl);
				if (lineItems != null && lineItems.length() > 0) {
					// The shipping address id is taken from the first line item only.
					String id = lineItems.getJSONObject(0).optString("order_address_id");
					if (id != null)
						order.setCustom("Shipping Address ID", id);
					for (int i = 0; i < lineItems.length(); i++) {
						JSONObject lineItem = lineItems.getJSONObject(i);
						String parentProductId = lineItem.optString("parent_order_product_id", null);

						trace.debug("Parent Product ID:" + parentProductId);
						// Only top-level line items become order items; entries with a parent
						// product id are skipped along with their discounts.
						if (parentProductId == null) {
							OrderItem item = new OrderItem();
							item.setBox(box);
							item.setItemId(DBString.of(lineItem.optString("id")));
							item.setQuantity(DBInt.of(lineItem.optString("quantity")));
							DBString desc = DBString.of(lineItem.optString("name"));
							// Option text is appended after a space, e.g. name "Shirt" with option
							// Size/M gives "Shirt Size:M; ".
							String additionalAttributeValuesString = getAttributes(lineItem.optJSONArray("product_options"));
							if (additionalAttributeValuesString != null) {
								desc = desc.plus(DBString.of(" ")).plus(DBString.of(additionalAttributeValuesString));
							}
							item.setDescription(desc);
							item.setPartNumber(DBString.of(lineItem.optString("sku")));
							item.setUnitPrice(DBMoney.of(lineItem.optString("base_price"),
									currency));
							String weightUnit = bigcommerce.weight;
							DBWeight.Unit unit = null;
							// Later matching units overwrite earlier ones; when no unit
							// description matches bigcommerce.weight, KG is used and the weight is
							// multiplied by 1000, so "2.5" becomes 2500 KG.
							for (DBWeight.Unit u : DBWeight.Unit.values()) {
								if (u.getDescription().equalsIgnoreCase(
										weightUnit)) {
									unit = u;
								}
							}
							// A missing weight yields an empty string, which parseDouble rejects
							// with a NumberFormatException; the JSONException handler below does
							// not catch it.
							Double weight = Double.parseDouble(lineItem.optString("weight"));
							if (unit == null) {
								unit = DBWeight.Unit.KG;
								weight = weight * 1000;
							}
							item.setUnitWeight(
									DBWeight.of(weight, unit));

							trace.debug("Adding item:" + item.getItemId() + " to order:" + order.getId());

							box.addItem(item);

							JSONArray appliedDiscounts = lineItem.optJSONArray("applied_discounts");

							for (int j = 0; appliedDiscounts != null && j < appliedDiscounts.length(); j++) {
								JSONObject discount = appliedDiscounts.getJSONObject(j);
								String discountId = discount.optString("id");
								// Only discounts whose id consists solely of digits become items:
								// quantity 1, zero LBS weight, and price equal to the amount
								// negated, so "5.00" becomes -5.00.
								if (NumberUtils.isDigits(discountId)) {
									OrderItem discountItem = new OrderItem();
									discountItem.setBox(box);
									discountItem.setItemId(
											item.getItemId().join(DBString.of("Discount item"), "--"));
									discountItem.setQuantity(1);

									DBString discountDesc = DBString.of("Discount on ")
											.plus(DBString.of(lineItem.optString("name")));

									discountItem.setDescription(discountDesc);
									discountItem.setPartNumber(DBString.of("Discount"));
									discountItem.setUnitWeight(DBWeight.of(0.0, DBWeight.Unit.LBS));
									String discountAmount = discount.optString("amount");
									discountItem.setUnitPrice(
											DBMoney.of(discountAmount, currency).multiply(DBDecimal.of(-1)));
									trace.debug("Adding Discount  as line item:" + discountItem.getItemId()
											+ " to order:" + order.getId());
									box.addItem(discountItem);
								}
							}
						}

					}

				}
			}

			if (sourceOrder.optJSONObject("coupons") != null) {
				JSONObject products = sourceOrder.optJSONObject("coupons");
				String couponsUrl = products.optString("url");

				// Each coupon becomes an item with coupon_id as item id and code as part number,
				// priced at its negated discount.
				JSONArray coupons = bigcommerce.getJSONArrayResponseFromURL(couponsUrl);
				if (coupons != null) {
					for (int i = 0; i < coupons.length(); i++) {
						JSONObject coupon = coupons.getJSONObject(i);
						OrderItem item = new OrderItem();
						item.setBox(box);
						String couponId = coupon.optString("coupon_id");

						item.setItemId(DBString.of(couponId));
						item.setQuantity(DBInt.of(1));
						DBString couponCode = DBString.of(coupon.optString("code"));
						item.setPartNumber(couponCode);
						// Makes one extra request per coupon, passing the coupon's "id" rather
						// than "coupon_id"; a null description falls back to "Coupon discount".
						String couponTypeDesc = bigcommerce.getCouponType(order, coupon.optInt("id"));
						trace.debug("CouponTypeDesc:" + couponTypeDesc);
						item.setDescription(DBString.of((couponTypeDesc != null)
								? couponTypeDesc
								: "Coupon discount"));
						item.setUnitWeight(DBWeight.of(0.0, DBWeight.Unit.LBS));
						item.setUnitPrice(DBMoney.of(coupon.optString("discount"), currency)
								.multiply(DBDecimal.of(-1)));
						trace.debug("Adding Coupon as line item:" + item.getItemId() + " to order:" + order.getId());
						box.addItem(item);
					}
				}
			}
		}

		catch (JSONException jsonEx) {
			// The error is written to both the trace and class loggers and then swallowed, so the
			// order built so far is returned.
			trace.error(
					"Unable to process BigCommerce order JSON. Might not get mandatory fields from BigCommerce response",
					jsonEx);
			log.error(jsonEx, jsonEx);
		}
		return order;
	}

	/**
	 * Copies name, street, city, company, zip, ISO2 country, state, phone and email into an
	 * OrderAddress; optString turns missing keys into empty strings.
	 */
	private OrderAddress getAddress(JSONObject sourceOrderAddress, JSONObject sourceOrder, Order o)
			throws JSONException {

		String firstName = sourceOrderAddress.optString("first_name");
		String lastName = sourceOrderAddress.optString("last_name");

		String addressLine1 = sourceOrderAddress.optString("street_1");
		String addressLine2 = sourceOrderAddress.optString("street_2");

		String city = sourceOrderAddress.optString("city");
		String company = sourceOrderAddress.optString("company");

		String zip = sourceOrderAddress.optString("zip");
		String countryCode = sourceOrderAddress.optString("country_iso2");
		String state = sourceOrderAddress.optString("state");
		String phone = sourceOrderAddress.optString("phone");
		String email = sourceOrderAddress.optString("email");

		return new OrderAddress(
				DBString.of(company),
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

	}

	/**
	 * A null amount gives an empty DBMoney; any other string is converted through DBDecimal with
	 * the given currency.
	 */
	private DBMoney getMoney(@Nullable String total, String currency) {
		if (total == null)
			return DBMoney.of();

		else {
			return DBMoney.of(DBDecimal.of(total), currency);
		}

	}

	/**
	 * Extract attributes(product options from BigCommerce order) and line them
	 * up as "label:value; " pairs.
	 * 
	 * @param productOptions
	 * @return {@link String}
	 */
	public static String getAttributes(JSONArray productOptions) {

		try {
			if (productOptions == null)
				return null;

			trace.debug("Product Options:" + productOptions.toString());

			StringBuilder sbParsedAttributes = new StringBuilder("");
			for (int i = 0; i < productOptions.length(); i++) {
				JSONObject option = productOptions.getJSONObject(i);
				String label = option.optString("display_name");
				String value = option.optString("display_value", "");
				sbParsedAttributes.append(label + ":" + value + "; ");
			}
			trace.debug("Parsed Attributes:" + sbParsedAttributes.toString());
			return sbParsedAttributes.toString();
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}

	}
}
