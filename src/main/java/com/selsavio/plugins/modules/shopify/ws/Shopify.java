/*
 * Talks to one store's Shopify admin REST API, passing the store's API key and password on every
 * request made through an HttpRequest from makeHttpRequest. Endpoint URLs are built by appending a
 * versioned path template to the store URL. getOrdersSinceForStatus lists orders by status and
 * creation day and follows Link-header paging, returning each page's raw JSON. Other calls check
 * the credentials, find an order's first fulfillment id, and create or update a fulfillment with
 * tracking number, carrier and location. The location comes from the order's custom field,
 * otherwise from the store's first active location, which is fetched once and cached in
 * primaryLocation.
 */
package com.selsavio.plugins.modules.shopify.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.ResponseWithHeaders;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.modules.shopify.ShopifyAccount;
import com.selsavio.shopify.ShopifyOrderStatus;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.SUtility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shopify {
	private static Logger log = Logger.getLogger(Shopify.class);
	private static Logger trace = Logger.getLogger("trace");

	public static final String SUCCESSFUL = "Successful";
	public static final String FAILED = "Failed";

	/**
	 * Substituted for {version} in every URL template below, so changing it moves all calls to
	 * another API version at once.
	 */
	private final String SHOPIFY_API_VERSION = "2020-04";

	/**
	 * The get...Url methods fill the {version}, {id} and {fulfillmentId} placeholders; replace
	 * runs on the template alone before it is concatenated, so the store URL itself is never
	 * rewritten.
	 */
	private final String SHOPIFY_API_ORDERS_URL = "/admin/api/{version}/orders.json";
	private final String SHOPIFY_API_ORDERS_COUNT_URL = "/admin/api/{version}/orders/count.json";
	private final String SHOPIFY_API_FULFILLMENT_URL = "/admin/api/{version}/orders/{id}/fulfillments.json";
	private final String SHOPIFY_API_UPDATE_ORDER_FULFILLMENT_URL = "/admin/api/{version}/orders/{id}/fulfillments/{fulfillmentId}.json";
	private final String SHOPIFY_API_LOCATIONS_URL = "/admin/api/{version}/locations.json";

	public static final String SHOPIFY_ORDER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Page size sent as the limit parameter; further pages are reached through the Link header
	 * rather than by counting.
	 */
	public static final int SHOPIFY_ORDER_LIMIT = 50;

	private String storeUrl;
	private String apiKey;
	private String password;

	public enum CustomNames {
		SHOPIFY_LOCATION_ID("SHOPIFY_LOCATION_ID");
		private final String customName;

		CustomNames(@NotNull String configName) {
			this.customName = configName;
		}

		/**
		 * @return the config name
		 */
		public @NotNull
		String getName() {
			return customName;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @return the config name
		 */
		@Override
		public @NotNull
		String toString() {
			return customName;
		}
	}

	/**
	 * Lazily filled cache for getLocationId; it stays UNSET after a failed lookup, so the next
	 * order triggers another fetch.
	 */
	@NotNull
	private DBLong primaryLocation;

	public Shopify(String storeUrl, String apiKey, String password) {
		this.storeUrl = storeUrl;
		this.apiKey = apiKey;
		this.password = password;
		primaryLocation = DBLong.UNSET;
	}

	public Shopify(ShopifyAccount account) {
		this(account.getStoreUrl(), account.getAPIKey(), account.getPassword());
	}

	public String getStoreUrl() {
		return this.storeUrl;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public String getPassword() {
		return this.password;
	}

	@NotNull
	String getOrdersAPIUrl() {
		return getStoreUrl() + SHOPIFY_API_ORDERS_URL
				.replace("{version}", SHOPIFY_API_VERSION);
	}

	@NotNull
	private String getOrdersCountUrl() {
		return getStoreUrl() + SHOPIFY_API_ORDERS_COUNT_URL
				.replace("{version}", SHOPIFY_API_VERSION);
	}

	@NotNull
	String getOrderFulfillmentUrl(@NotNull String orderId) {
		return getStoreUrl() + SHOPIFY_API_FULFILLMENT_URL
				.replace("{version}", SHOPIFY_API_VERSION)
				.replace("{id}", orderId);
	}

	@NotNull
	String getOrderFulfillmentUpdateUrl(@NotNull String shipmentId, @NotNull String orderId) {
		// For shipmentId "7" and orderId "42" this yields storeUrl +
		// "/admin/api/2020-04/orders/42/fulfillments/7.json".
		return getStoreUrl() + SHOPIFY_API_UPDATE_ORDER_FULFILLMENT_URL
				.replace("{version}", SHOPIFY_API_VERSION)
				.replace("{fulfillmentId}", shipmentId)
				.replace("{id}", "" + orderId);

	}

	@NotNull
	String getLocationsAPIUrl() {
		return getStoreUrl() + SHOPIFY_API_LOCATIONS_URL
				.replace("{version}", SHOPIFY_API_VERSION);

	}

	/**
	 * Appends "?" and then "key=value&" for each non-null value, so the result always ends in "?"
	 * or "&"; for {limit=50} it gives url + "?limit=50&". Values are not encoded here, and
	 * parameter order follows the map's iteration order.
	 */
	private String createUrl(String url, Map<String, String> params) {

		StringBuffer result = new StringBuffer(url)
				.append("?");

		for (String key : params.keySet()) {
			String value = params.get(key);
			if (value != null) {
				result
						.append(key)
						.append("=")
						.append(value)
						.append("&");
			}
		}
		return result.toString();
	}

	@NotNull
	protected HttpRequest makeHttpRequest() {
		return new HttpRequest();
	}

	@NotNull
	public List<String> getOrdersSinceForStatus(@Nullable DateTime since, @NotNull ShopifyOrderStatus status) throws IOException, JSONException {

		// created_at_min is the start of the day of since, so all orders from that whole day are
		// included; with since null no date filter is sent.
		Map<String, String> params = new HashMap<>();
		if (since != null) {
			params.put("created_at_min", SUtility.startOfDayAsString(SHOPIFY_ORDER_DATE_FORMAT, since));
		}
		// The status value is trimmed and URL-encoded here because createUrl inserts values as
		// they are.
		params.put(status.filterName, URLEncoder.encode(status.value.trim()));
		params.put("limit", SHOPIFY_ORDER_LIMIT + "");

		List<String> responses = new ArrayList<>();
		String requestUrl = createUrl(getOrdersAPIUrl(), params);
		// Each page's body is kept; the loop stops on a null response, a missing Link header or a
		// Link without a next entry, and pages already fetched are still returned.
		do {
			trace.debug("Request: " + requestUrl);
			ResponseWithHeaders response = makeHttpRequest().getResponseWithHeaders(requestUrl, getApiKey(), getPassword(), MessageConsole.getInstance());
			if (response == null) return responses;
			trace.debug("Response: " + response.getWebString());
			responses.add(response.getWebString());
			String link = response.getHeaderValue("Link");
			if (link == null) return responses;
			requestUrl = parseNextPageUrlLink(link);
		} while (requestUrl != null);
		return responses;
	}

	// Picks the rel="next" URL out of a Link header, or null if there is none
	@Nullable
	public String parseNextPageUrlLink(@NotNull String headerLinkValue) {
		return Arrays.stream(headerLinkValue.split(","))
				.filter((l) -> l.endsWith("; rel=\"next\""))
				.map((l) -> l.split(";")[0].trim().replaceAll("^<", "").replaceAll(">$", "&"))
				.findFirst().orElse(null);
	}

	/**
	 * Hits the order count endpoint to test the URL and credentials: returns SUCCESSFUL on HTTP
	 * 200, otherwise the server's reason phrase, and FAILED when the request throws IOException.
	 */
	public String isOrderUrlValid() {
		try {
			String requestUrl = getOrdersCountUrl();
			HttpResponse response = makeHttpRequest().getWebResponse(requestUrl, getApiKey(), getPassword());
			trace.info("Order Check Status Code:" + response.getStatusLine().getStatusCode());
			String status = response.getStatusLine().getStatusCode() == 200 ? SUCCESSFUL : response.getStatusLine().getReasonPhrase();
			return status;
		} catch (IOException e) {
			log.error(e, e);
		}
		return FAILED;
	}

	@Nullable
	public String getShipmentId(@NotNull String orderId) {
		String shipmentId;
		try {
			HttpRequest request = makeHttpRequest();
			String responseStr = request.getWebString(
					getOrderFulfillmentUrl(orderId), getApiKey(), getPassword(), MessageConsole.getInstance());

			// Only the first fulfillment is used; a missing or empty fulfillments array gives
			// null, and a first entry without an id gives the empty string from optString.
			JSONObject jsonResponse = new JSONObject(responseStr);
			JSONArray orderFulfillments = jsonResponse.optJSONArray("fulfillments");
			if (orderFulfillments != null && orderFulfillments.length() > 0) {
				shipmentId = orderFulfillments.getJSONObject(0).optString("id");
			} else {
				shipmentId = null;
			}
			trace.debug("For Order ID: " + orderId + " Shopify Fulfillment ID found: " + shipmentId);
			return shipmentId;
		} catch (JSONException e) {
			shipmentId = null;
			log.error("Unable to process Shopify order Fulfillment JSON.", e);
		}

		return shipmentId;
	}

	/**
	 * Pulls the tracking numbers, the effective carrier name and the resolved location from the
	 * order, then delegates to the five-argument overload.
	 */
	public int updateShipment(@NotNull String shipmentId, @NotNull Order order) {
		return updateShipment(
				shipmentId,
				order.getId(),
				OrderService.getTrackingNumbers(order),
				OrderService.getEffectiveShipViaProvider(order).toString(),
				getLocationId(order));
	}

	/**
	 * Returns the status from the PUT to the fulfillment update URL, or -1 when building the JSON
	 * or sending the request fails.
	 */
	public int updateShipment(@NotNull String shipmentId, @NotNull String orderId, @Nullable String trackingNumbers, @NotNull String shipViaProvider, @NotNull DBLong locationId) {
		int status;
		try {
			JSONObject shipmentRequest = createShippingRequest(trackingNumbers, shipViaProvider, locationId);
			trace.info("Shipment Order Json  Request : " + shipmentRequest.toString());
			status = makeHttpRequest().putWebBytesWithoutCookies(getOrderFulfillmentUpdateUrl(shipmentId, orderId), getApiKey(), getPassword(), shipmentRequest);
			trace.info("Update Order status for Order ID: " + orderId + " is " + status);

		} catch (IOException e) {
			status = -1;
			log.error(e, e);
		} catch (JSONException e) {
			status = -1;
			log.error("Unable to create  Shopify order Fulfillment JSON.", e);
		}

		return status;
	}

	@NotNull
	private DBLong getLocationId(@NotNull Order order) {
		// A location set in the order's own custom field takes precedence over the store-wide
		// primary location.
		DBLong locationId = DBLong.of(order.getCustom(CustomNames.SHOPIFY_LOCATION_ID.getName()), true);

		if (locationId.isSet()) {
			return locationId;
		}

		// The primary location is fetched only while the cache is unset, so at most one location
		// request is made per instance once a lookup succeeds.
		if (!primaryLocation.isSet()) {
			primaryLocation = getPrimaryLocationId();
		}

		return primaryLocation;
	}

	public int createShipmentRequest(@NotNull Order order) {
		return createShipmentRequest(order.getId(),
				OrderService.getTrackingNumbers(order),
				OrderService.getEffectiveShipViaProvider(order).toString(),
				getLocationId(order));
	}

	/**
	 * POSTs a new fulfillment to the order's fulfillments URL; authentication, I/O and JSON
	 * failures all end in -1 instead of an exception.
	 */
	public int createShipmentRequest(@NotNull String orderId, String trackingNumbers, String shipViaProvider, @NotNull DBLong locationId) {
		int status;
		try {
			JSONObject shipmentRequest = createShippingRequest(trackingNumbers, shipViaProvider, locationId);
			trace.info("Shipment Order JSON  Request : " + shipmentRequest.toString());
			try {
				status = makeHttpRequest().postWebBytesWithoutCookies(getOrderFulfillmentUrl(orderId), getApiKey(), getPassword(), shipmentRequest);
				trace.info("Create Order status for Order ID:" + orderId + " is " + status);
			} catch (AuthenticationException e) {
				status = -1;
				log.error("Unable to authorize Shopify user.", e);
			}

		} catch (IOException e) {
			status = -1;
			log.error(e, e);
		} catch (JSONException e) {
			status = -1;
			log.error("Unable to create  Shopify order Fulfillment JSON.", e);
		}
		return status;
	}

	@NotNull
	private JSONObject createShippingRequest(@Nullable String trackingNumbers, @NotNull String shipViaProvider, @NotNull DBLong locationId) throws JSONException {
		// Produces
		// {"fulfillment":{"tracking_number":...,"tracking_company":...,"location_id":...}};
		// tracking_number is left out when null or empty.
		JSONObject shipmentRequest = new JSONObject();
		JSONObject shipping = new JSONObject();

		if (StringUtils.isNotEmpty(trackingNumbers)) {
			shipping.put("tracking_number", trackingNumbers);
		}
		shipping.put("tracking_company", shipViaProvider);
		// An unset location is sent as 0.
		shipping.put("location_id", locationId.longValue(0L));

		shipmentRequest.put("fulfillment", shipping);
		return shipmentRequest;
	}

	@NotNull
	public DBLong getPrimaryLocationId() {
		// The first location whose "active" flag is true wins, and a missing flag counts as
		// inactive; an empty response, no locations array, no active entry or bad JSON all yield
		// UNSET.
		String response = makeHttpRequest().getWebString(getLocationsAPIUrl(), getApiKey(), getPassword(), MessageConsole.getInstance());

		if (response.isEmpty()) {
			return DBLong.UNSET;
		}

		try {
			JSONObject jsonResponse = new JSONObject(response);
			JSONArray jsonLocations = jsonResponse.optJSONArray("locations");

			if (jsonLocations == null) {
				return DBLong.UNSET;
			}

			for (int i = 0; i < jsonLocations.length(); i++) {
				if (jsonLocations.getJSONObject(i).optBoolean("active", false)) {
					return DBLong.of(jsonLocations.getJSONObject(i).getLong("id"));
				}
			}
		} catch (JSONException e) {
			log.error("Unable to process Shopify locations JSON.", e);
		}

		return DBLong.UNSET;
	}
}
