/*
 * Fetches JSON from BigCommerce web-service URLs with HTTP basic auth, using username and key as
 * credentials, and hands back parsed addresses, coupon descriptions or arrays to the order
 * converter. Every instance method goes through the static getJson, which returns only 2xx
 * responses and otherwise logs status and body to the trace logger and throws an IOException. Each
 * instance method turns that IOException into a BigCommerceException, using getCustomMessage's
 * text when it differs from the original message, and wraps any other exception directly.
 * couponsUrl is a template filled per call, and weight is read by the converter to pick item
 * weight units.
 */
package com.selsavio.plugins.modules.bigcommerce.ws;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.plugins.modules.bigcommerce.BigCommerceException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class to pass around BigCommerce username and password and those configurations.
 * Contain helpful BigCommerce web service related method.
 * 
 */
public class BigCommerce {
	private static Logger log = Logger.getLogger(BigCommerce.class);
	private static Logger trace = Logger.getLogger("trace");

	/**
	 * Sent with key as the basic-auth pair on every request made by the instance methods.
	 */
	@Nullable
	public String username;
	/**
	 * Used as the basic-auth password.
	 */
	public String key;
	/**
	 * Unit description matched case-insensitively by the order converter against DBWeight.Unit
	 * descriptions.
	 */
	public String weight;
	/**
	 * Template holding the placeholders "CID" and "ID", replaced by getCouponType with the coupon
	 * id and order id.
	 */
	public String couponsUrl;

	/**
	 * Retrieve the first Shipping Address from BigCommerce order.
	 * 
	 * @param shippingAddressesUrl
	 * @return {@link JSONObject}
	 * @throws BigCommerceException
	 */
	public JSONObject getFirstShippingAddress(String shippingAddressesUrl) throws BigCommerceException {
		try {
			new HttpRequest();
			HttpResponse<JsonNode> httpResponse = getJson(shippingAddressesUrl, username, key);
			trace.debug("Shipping Address URL:" + shippingAddressesUrl);
			trace.debug("Shipping Address Response code:" + httpResponse.getStatus());
			JSONArray shippingAddresses = httpResponse.getBody().getArray();
			trace.debug("Shipping Address Response content:" + shippingAddresses.toString());
			// An empty array makes getJSONObject(0) throw a JSONException, which the generic catch
			// below wraps in a BigCommerceException.
			return shippingAddresses.getJSONObject(0);
		} catch (IOException ae) {
			// An unchanged message means getCustomMessage has no mapping, so the original
			// exception is kept as the cause; otherwise only the mapped text is passed on.
			if (BigCommerceException.getCustomMessage(ae.getMessage()).equals(ae.getMessage())) {
				throw new BigCommerceException(ae);
			}

			throw new BigCommerceException(BigCommerceException.getCustomMessage(ae.getMessage()));
		} catch (Exception e) {
			throw new BigCommerceException(e);
		}

	}

	/**
	 * Retrieve the type of coupon for given order against the provided coupon id.
	 * 
	 * @param order
	 * @param couponID
	 * @return {@link String}
	 * @throws BigCommerceException
	 */
	public String getCouponType(Order order, int couponID) throws BigCommerceException {
		try {
			new HttpRequest();
			// "CID" must be replaced before "ID", or replacing "ID" would also rewrite the "ID"
			// inside "CID"; e.g. ".../orders/ID/coupons/CID" with coupon 7 and order 100 becomes
			// ".../orders/100/coupons/7".
			HttpResponse<JsonNode> httpResponse = getJson(
					couponsUrl.replace("CID", String.valueOf(couponID)).replace("ID", "" + order.getId()),
					username, key);
			trace.debug("Coupons URL:" + couponsUrl.replace("CID", String.valueOf(couponID))
					.replace("ID", "" + order.getId()));
			trace.debug("Coupons Information response code:" + httpResponse.getStatus());
			JSONObject couponsInfo = httpResponse.getBody().getObject();
			trace.debug("Coupons Information response content:" + couponsInfo.toString());
			String couponTypeDesc = null;
			// A missing or non-numeric "type" gives -1, which falls to the default branch and
			// returns null; codes 0 to 4 map to fixed descriptions.
			int couponTypeId = couponsInfo.optInt("type", -1);

			switch (couponTypeId) {
			case 0:
				couponTypeDesc = "Dollar amount off each item in the order";
				break;
			case 1:
				couponTypeDesc = "Percentage off each item in the order";
				break;
			case 2:
				couponTypeDesc = "Dollar amount off the order total";
				break;
			case 3:
				couponTypeDesc = "Dollar amount off the shipping total";
				break;
			case 4:
				couponTypeDesc = "Free shipping";
				break;
			default:
				break;
			}

			return couponTypeDesc;

		} catch (IOException ae) {
			if (BigCommerceException.getCustomMessage(ae.getMessage()).equals(ae.getMessage())) {
				throw new BigCommerceException(ae);
			}

			throw new BigCommerceException(BigCommerceException.getCustomMessage(ae.getMessage()));
		} catch (Exception e) {
			throw new BigCommerceException(e);
		}

	}

	/**
	 * Retrieve JSON Array against provided URL from BigCommerce.
	 * 
	 * @param relativeUrl
	 * @return {@link JSONArray}
	 * @throws BigCommerceException
	 */
	public JSONArray getJSONArrayResponseFromURL(String relativeUrl) throws BigCommerceException {
		try {
			HttpResponse<JsonNode> httpResponse = getJson(relativeUrl, username, key);
			trace.debug("Line Items/Coupons URL:" + relativeUrl);
			trace.debug("Line Items/Coupons Response:" + httpResponse);

			// Returns null rather than an empty array for an unset or empty body, so callers must
			// null-check.
			return CoreUtil.isNotSetOrEmpty(httpResponse.getBody()) ? null
					: httpResponse.getBody().getArray();

		} catch (IOException ae) {

			if (BigCommerceException.getCustomMessage(ae.getMessage()).equals(ae.getMessage())) {
				throw new BigCommerceException(ae);
			}

			throw new BigCommerceException(BigCommerceException.getCustomMessage(ae.getMessage()));
		} catch (Exception e) {
			throw new BigCommerceException(e);
		}
	}

	/**
	 * Issues a GET with a JSON content type and basic auth, parsing the body as JSON; a non-2xx
	 * status such as 401 is logged with its body and ends in an IOException whose message is
	 * always "Unexpected response code", which is the text callers pass to getCustomMessage.
	 */
	public static HttpResponse<JsonNode> getJson(@NotNull String url,
			@NotNull String username,
			@NotNull String password) throws UnirestException, JSONException,
			IOException {
		HttpResponse<JsonNode> response = Unirest.get(url)
				.header("Content-Type", "application/json")
				.basicAuth(username, password).asJson();
		if (response.getStatus() >= 200 && response.getStatus() < 300) {
			return response;
		}
		String error = String
				.format("Unable to authenticate. Response code %d with message:\n%s",
						response.getStatus(), response.getBody().getObject());
		trace.error(error);

		throw new IOException("Unexpected response code");
	}

	/**
	 * Same request and status check as getJson, but the body is read as a plain string, so a
	 * non-JSON error body can still be logged.
	 */
	public static HttpResponse<String> getRawBody(@NotNull String url,
			@NotNull String username,
			@NotNull String password) throws UnirestException, JSONException,
			IOException {
		HttpResponse<String> response = Unirest.get(url)
				.header("Content-Type", "application/json")
				.basicAuth(username, password).asString();
		if (response.getStatus() >= 200 && response.getStatus() < 300) {
			return response;
		}
		String error = String
				.format("Unable to authenticate. Response code %d with message:\n%s",
						response.getStatus(), response.getBody());

		trace.error(error);

		throw new IOException("Unexpected response code");
	}
}
