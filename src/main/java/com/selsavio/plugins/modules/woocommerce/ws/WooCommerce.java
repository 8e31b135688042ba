/*
 * Talks to a WooCommerce store plugin over HTTP through Unirest, sending every request to apiBase
 * with a "readyshipper" parameter that names the action. Validation posts an info request, follows
 * at most one 301/302 redirect, and writes a working redirect target back into apiBase and the
 * account. The plugin version is read once and cached, and it decides whether shipment updates go
 * out as a JSON POST or as GET query parameters. Every JSON response passes through
 * checkHasErrors, which throws on 401 and treats non-200 or non-JSON replies as errors. Store
 * weight and dimension units are read lazily and kept per instance.
 */
package com.selsavio.plugins.modules.woocommerce.ws;

import com.mashape.unirest.http.Headers;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.modules.woocommerce.WooCommerceAccount;
import com.selsavio.plugins.modules.woocommerce.WooCommerceCommunicationException;
import com.selsavio.util.SUtility;

import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance caches the plugin version and unit settings in its fields, so a new instance
 * queries the store again.
 */
public class WooCommerce {

    private static Logger log = Logger.getLogger(WooCommerce.class);
    private static Logger trace = Logger.getLogger("trace");

    /**
     * Has no zone part; it formats both the "since" filter and the shipped date sent back in
     * updates.
     */
    public static final String WOOCOMMERCE_ORDER_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss";
    public static final String WOOCOMMERCE_ORDER_DATE_FORMAT_WITH_TZ = "yyyy-MM-dd' 'HH:mm:ssZZ";
    /**
     * Minimum plugin versions, compared with compareVersions rather than as plain strings.
     */
    public static final String UPDATE_WITH_POST_PLUGIN_VERSION = "1.0.3";
    public static final String RETURN_ORDER_DATES_WITH_TIMEZONE_PLUGIN_VERSION = "1.0.4";

    /**
     * May carry a query string that holds a security code: stripSecurityCode hides everything
     * after the last '?', and makePostUpdateRequest appends with '&', which relies on a query
     * string already being present.
     */
    @NotNull
    private String apiBase = "";
    private @Nullable WooCommerceAccount account;
    /**
     * Empty means not fetched yet; it stays empty after a failed fetch, so the next call tries
     * again.
     */
    private String rsPluginVersion = "";
    /**
     * Null means not fetched yet; an empty string returned by the store is cached like any other
     * value.
     */
    private @Nullable String storeWeightUnit;
    private @Nullable String storeDimensionsUnit;

    public WooCommerce(@NotNull String apiBase) {
        this.apiBase = apiBase;
    }

    /**
     * The account is kept so that a redirect found during validation can update its stored plugin
     * URL.
     */
    public WooCommerce(@NotNull WooCommerceAccount account) {
        this(account.getPluginUrl());
        this.account = account;
    }

    public @NotNull String getApiBase() { return this.apiBase; }

    /**
     * Any failure to get a response returns false, unless its cause is an SSLException, which is
     * rethrown as a communication error; a 401 also throws through checkHasErrors, and otherwise
     * the URL is valid only for a 200 JSON reply.
     */
    public boolean isOrderUrlValid() throws WooCommerceCommunicationException {
        HttpResponse<String> response;
        try {
            response = getRSPluginInfo();
        } catch (Exception ex) {
            log.error("Did not receive expected response from WooCommerce URL '"+ stripSecurityCode(getApiBase()) + "'.", ex);
            if (ex.getCause() instanceof SSLException) {
                throw new WooCommerceCommunicationException("An SSL error has occurred while trying to validate the address.");
            } else {
                return false;
            }
        }
        return !checkHasErrors(response);
    }

    /**
     * Follows only one redirect: if the new location redirects again, that response is returned as
     * is, and the URL is saved only when the retry answers 200.
     */
    @NotNull HttpResponse<String> getRSPluginInfo() throws UnirestException {
        HttpResponse<String> response = getRSPluginInfo(getApiBase());
        int code = response.getStatus();
        if (code == 301 || code == 302) {  // found or redirected
            // Several spellings are tried, in order, so that the header is found however the
            // server cased it.
            String location = getHeaderValue(response, new String[]{ "location", "Location", "LOCATION" });
            if (location != null) {
                response = getRSPluginInfo(location);  // re-try with new location
                if (response.getStatus() == 200) {
                    savePluginUrl(location);
                }
            }
        }
        return response;
    }

    @NotNull HttpResponse<String> getRSPluginInfo(@NotNull String url) throws UnirestException {
        // A relative Location is appended to the whole apiBase unchanged, including any query
        // string it carries.
        if (!url.startsWith("http")) {
            url = getApiBase() + url;
        }
        // The info action goes out here as a POST form field, while getRSPluginVersion sends the
        // same action as a GET query parameter.
        return Unirest.post(url)
                .field("readyshipper", "info")
                .asString();
    }

    public @Nullable String getRSPluginVersion() {
        // Only a non-empty version is reused; every failed or empty result means a new request on
        // the next call.
        if (rsPluginVersion == null || rsPluginVersion.isEmpty()) {
            HttpResponse<JsonNode> jsonResponse;
            try {
                jsonResponse = Unirest.get(getApiBase())
                        .queryString("readyshipper", "info")
                        .asJson();
            } catch (Exception ex) {
                log.error("Did not receive expected response from WooCommerce URL '"+ stripSecurityCode(getApiBase()) + "'.", ex);
                return null;
            }
            if (jsonResponse.getStatus() == 200) {
                JSONObject jsonObject = jsonResponse.getBody().getObject();
                try {
                    // getString throws when "rs_api_version" is missing, which is logged and
                    // reported as null.
                    rsPluginVersion = jsonObject.getString("rs_api_version");
                } catch (JSONException e) {
                    log.error("Did not receive expected response from WooCommerce URL '"+ stripSecurityCode(getApiBase()) + "'.", e);
                    return null;
                }
            } else {
                return null;
            }
        }
        return rsPluginVersion;
    }

    /**
     * Returns true when the response is unusable, and throws only for 401. A 200 reply with no
     * content-type header also counts as an error; "application/json; charset=UTF-8" passes,
     * because the check lowercases the value and looks for the substring.
     */
    private boolean checkHasErrors(HttpResponse<?> response) throws WooCommerceCommunicationException {
        if (response.getStatus() == 401) {  // authentication error
            throw new WooCommerceCommunicationException("Access denied. " +
                    "Check ReadyShipper plugin settings in WooCommerce.");
        }
        if (response.getStatus() != 200) {
            log.error("Did not receive expected response from WooCommerce URL '"+ stripSecurityCode(getApiBase()) + "'. Received:\n" +
                    "Code: " + response.getStatus() + "\n" +
                    "Body: " + CoreUtil.truncate(String.valueOf(response.getBody()), 4096));
            return true;
        }
        String contentType = getHeaderValue(
                response, new String[]{ "content-type", "Content-type", "Content-Type", "CONTENT-TYPE"});
        return (contentType == null || !contentType.toLowerCase().contains("application/json"));
    }

    public @NotNull JSONObject fetchOrders(@NotNull DateTime since, @NotNull String[] statuses)
            throws WooCommerceCommunicationException {
        // Builds a quoted, comma-separated list: {"processing", " completed "} becomes
        // 'processing','completed'. An empty array sends an empty string.
        StringBuilder sbStatus = new StringBuilder();
        for (int i = 0; i < statuses.length; i++) {
            sbStatus.append("'").append(statuses[i].trim()).append("'");
            if (i < statuses.length - 1) {
                sbStatus.append(",");
            }
        }
        HttpResponse<JsonNode> jsonResponse = null;
        try {
            jsonResponse = Unirest
                    .get(getApiBase())
                    .queryString("readyshipper", "get_shop_order_stubs")
                    .queryString("order_status", sbStatus)
                    .queryString("since", SUtility.dateAsString(WOOCOMMERCE_ORDER_DATE_FORMAT, since))
                    .asJson();
        } catch (UnirestException e) {
            throw new WooCommerceCommunicationException("Failed to connect to WooCommerce store.", e);
        }
        // A non-JSON or non-200 reply becomes an exception, so callers only ever receive a parsed
        // object.
        if (checkHasErrors(jsonResponse)) {
            throw new WooCommerceCommunicationException("Request to read orders failed.");
        }
        return jsonResponse.getBody().getObject();
    }

    /**
     * POST is tried only when the plugin version is at least 1.0.3, and only a UnirestException
     * from it falls back to GET. A WooCommerceCommunicationException thrown by checkHasErrors
     * during the POST propagates without a GET retry.
     */
    public int updateShipment(@NotNull Order order) throws WooCommerceCommunicationException, JSONException {
        if (serverPluginHasPostMethodUpdateSupport()) {
            try {
                return updateShipmentUsingPostMethod(order);
            } catch (UnirestException e) {
                log.error("Failed to update shipment using POST method. " + stripSecurityCode(getApiBase()), e);
                // proceed to try GET method
            }
        }
        // use GET method for older plugin versions or if POST method failed
        try {
            return updateShipmentUsingGetMethod(order);
        } catch (UnirestException e) {
            throw new WooCommerceCommunicationException("Failed to connect to WooCommerce store.", e);
        }
    }

    int updateShipmentUsingPostMethod(@NotNull Order order) throws JSONException, WooCommerceCommunicationException, UnirestException {
        return doUpdateShipment(makePostUpdateRequest(order));
    }

    int updateShipmentUsingGetMethod(@NotNull Order order) throws JSONException, WooCommerceCommunicationException, UnirestException {
        return doUpdateShipment(makeGetUpdateRequest(order));
    }

    int doUpdateShipment(@NotNull HttpRequest request) throws JSONException, WooCommerceCommunicationException, UnirestException {
        HttpResponse<JsonNode> jsonResponse = request.asJson();
        if (checkHasErrors(jsonResponse)) {
            throw new WooCommerceCommunicationException("Request to update orders failed.");
        }
        // Returns 0 when the reply contains "rs_shipment_update" and -1 otherwise, even for a 200
        // JSON reply.
        return (jsonResponse.getBody().getObject().has("rs_shipment_update") ? 0 : -1);
    }

    public boolean serverPluginHasPostMethodUpdateSupport() {
        // Called for its side effect of filling rsPluginVersion; if the fetch failed, the field
        // stays empty and the method returns false.
        getRSPluginVersion();
        // Components are compared numerically, so "1.0.10" ranks above "1.0.3".
        return (rsPluginVersion != null && !rsPluginVersion.isEmpty() && compareVersions(rsPluginVersion, UPDATE_WITH_POST_PLUGIN_VERSION) >= 0);
    }

    public boolean serverPluginHasTimeZoneSupport() {
        getRSPluginVersion();
        // Components are compared numerically, so "1.0.10" ranks above "1.0.4".
        return (rsPluginVersion != null && !rsPluginVersion.isEmpty() && compareVersions(rsPluginVersion, RETURN_ORDER_DATES_WITH_TIMEZONE_PLUGIN_VERSION) >= 0);
    }

    /**
     * Compares dot-separated components one by one, and a missing component counts as "0", so
     * "1.0" equals "1.0.0". A component that is not an integer falls back to string order:
     * "1.0.4-beta" against "1.0.4" compares "4-beta" with "4" and ranks higher. Only the sign of
     * the result is meaningful.
     */
    private static int compareVersions(@NotNull String a, @NotNull String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Integer.compare(Integer.parseInt(sa), Integer.parseInt(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * If the request throws, the field stays null, so the next call retries.
     */
    public @Nullable String getWooCommerceStoreWeightUnit() throws WooCommerceCommunicationException {
        if (storeWeightUnit == null) {
            trace.debug("WooCommerce: Retrieving Store Weight Unit");
            storeWeightUnit = getWooCommerceSettingValue("woocommerce_weight_unit");
        }
        return storeWeightUnit;
    }

    public @Nullable String getWooCommerceStoreDimensionsUnit() throws WooCommerceCommunicationException {
        if (storeDimensionsUnit == null) {
            trace.debug("WooCommerce: Retrieving Store Dimension Unit");
            storeDimensionsUnit = getWooCommerceSettingValue("woocommerce_dimension_unit");
        }
        return storeDimensionsUnit;
    }

    /**
     * Returns an empty string when the reply has no "value" key; connection failures and bad
     * replies throw instead of returning null.
     */
    public @Nullable String getWooCommerceSettingValue(String optionName) throws WooCommerceCommunicationException {
        HttpResponse<JsonNode> jsonResponse;
        try {
            jsonResponse = Unirest
                    .get(getApiBase())
                    .queryString("readyshipper", "get_option_value")
                    .queryString("option_name", optionName)
                    .asJson();
        } catch (UnirestException e) {
            throw new WooCommerceCommunicationException("Failed to connect to WooCommerce store.", e);
        }
        if (checkHasErrors(jsonResponse)) {
            throw new WooCommerceCommunicationException("Request to read setting failed.");
        }

        final String r = jsonResponse.getBody().getObject().optString("value", "");
        trace.debug("WooCommerce get_option_value: " + optionName + " = " + r);
        return r;
    }

    @NotNull HttpRequest makePostUpdateRequest(@NotNull Order order) throws JSONException {
        // The action goes in the URL because the body carries the JSON payload.
        return makePostUpdateRequestWithUrl(order, getApiBase() + "&readyshipper=update_shipment_information");
    }

    /**
     * Sends message, date and tracking numbers always; order_id only when the order's number is
     * set; provider (lowercased) and tracking url only when a ship-via provider string exists.
     */
    @NotNull HttpRequest makePostUpdateRequestWithUrl(@NotNull Order o, @NotNull String url) throws JSONException {
        JSONObject data = new JSONObject();
        HttpRequestWithBody request = Unirest.post(url)
                .header("Content-Type", "application/json");
        data.put("message", OrderService.getEffectiveShipType(o).toString(""));
        // The order must already have a ship date; see getShippedOrderShipDate.
        data.put("date", CoreUtil.dateAsString(WOOCOMMERCE_ORDER_DATE_FORMAT, getShippedOrderShipDate(o)));
        data.put("tracking_number", OrderService.getTrackingNumbers(o));
        if (o.getNumberId().isSet()) {
            data.put("order_id", o.getNumberId().toString(""));
        }
        String shipViaProvider = OrderService.getEffectiveShipViaProvider(o).getString();
        if (shipViaProvider != null) {
            data.put("provider", shipViaProvider.toLowerCase());
            data.put("url", CoreOrderService.getShipViaProviderTrackingLink(o));
        }
        request.body(data.toString());
        return request;
    }

    /**
     * Carries the same fields as the POST body, as query parameters, so the store receives the
     * same data on either path.
     */
    @NotNull HttpRequest makeGetUpdateRequest(@NotNull Order o) {
        HttpRequest request = Unirest
                .get(getApiBase())
                .queryString("readyshipper", "update_shipment_information")
                .queryString("message", OrderService.getEffectiveShipType(o).toString(""))
                .queryString("date", CoreUtil.dateAsString(WOOCOMMERCE_ORDER_DATE_FORMAT, getShippedOrderShipDate(o)))
                .queryString("tracking_number", OrderService.getTrackingNumbers(o));
        if (o.getNumberId().isSet()) {
            request = request.queryString("order_id", o.getNumberId().toString(""));
        }
        String shipViaProvider = OrderService.getEffectiveShipViaProvider(o).getString();
        if (shipViaProvider != null) {
            request = request
                    .queryString("provider", shipViaProvider.toLowerCase())
                    .queryString("url", CoreOrderService.getShipViaProviderTrackingLink(o));
        }
        return request;
    }

    /**
     * Updates both the URL this instance uses and the account's stored URL, so later requests and
     * the account agree.
     */
    void savePluginUrl(@NotNull String location) {
        apiBase = location;
        if (account != null) {
            account.setPluginUrl(location);
        }
    }

    /**
     * Returns the first non-null value found, trimmed, checking the names in the order given, or
     * null if none match.
     */
    @Nullable String getHeaderValue(@NotNull HttpResponse<?> response, @NotNull String[] headers) {
        Headers responseHeaders = response.getHeaders();
        for (String header : headers) {
            String value = responseHeaders.getFirst(header);
            if (value != null) {
                return value.trim();
            }
        }
        return null;
    }

    @NotNull private Date getShippedOrderShipDate(@NotNull Order o) {
        DateTime shipDateTime = o.getShipDateTime();
        // The assert only runs with assertions enabled; without them, a missing ship date fails
        // with a NullPointerException on the next line.
        assert shipDateTime != null;
        return shipDateTime.toDate();
    }

    @NotNull String stripSecurityCode(@NotNull String apiBase) {
        int startPos = apiBase.lastIndexOf("?");
        return (startPos >= 0 ? apiBase.substring(0, startPos+1) + "..." : apiBase);
    }

}
