package com.selsavio.plugins.modules.newegg.ws;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.modules.newegg.NeweggAccount;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Newegg Marketplace API for one seller: reads orders and reports shipments. The
 * address of the API is the system property newegg.api.url, by default Newegg's production API.
 */
public class Newegg {
	private static final Logger trace = Logger.getLogger("trace");

	public static final String API_URL_PROPERTY = "newegg.api.url";
	private static final String DEFAULT_API_URL = "https://api.newegg.com/marketplace";
	private static final int PAGE_SIZE = 100;

	@NotNull private final String apiKey;
	@NotNull private final String secretKey;
	@NotNull private final String sellerId;

	public Newegg(@NotNull NeweggAccount account) {
		this(account.getAPIKey(), account.getSecretKey(), account.getSellerId());
	}

	/**
	 * A client for credentials not stored in an account yet; no API key is sent.
	 */
	public Newegg(@NotNull String secretKey, @NotNull String sellerId) {
		// The Authorization header then carries an empty value.
		this("", secretKey, sellerId);
	}

	private Newegg(@NotNull String apiKey, @NotNull String secretKey, @NotNull String sellerId) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		this.sellerId = sellerId;
	}

	@NotNull
	private static String apiUrl() {
		// The property is read on every request, so changing it affects later calls of existing
		// clients.
		return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
	}

	@NotNull
	private JsonNode put(@NotNull String path, @NotNull JSONObject body) throws UnirestException {
		// Only the path and body are logged. The keys travel in headers, which are not logged.
		trace.debug("Newegg request " + path + ": " + body);
		// Both keys go in headers and the seller id goes in the query string of every request.
		HttpResponse<JsonNode> response = Unirest.put(apiUrl() + path)
				.header("Authorization", apiKey)
				.header("SecretKey", secretKey)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.queryString("sellerid", sellerId)
				.body(body.toString())
				.asJson();
		trace.debug("Newegg reply " + response.getStatus() + ": " + response.getBody());
		return response.getBody();
	}

	@NotNull
	private static JSONObject orderInfoRequest(int pageIndex, int pageSize, @Nullable String status, @Nullable DateTime since) {
		JSONObject criteria = new JSONObject().put("Type", "1");
		if (status != null) {
			criteria.put("Status", status);
		}
		if (since != null) {
			// Newegg takes order dates in Pacific time.
			criteria.put("OrderDateFrom", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
					.print(since.withZone(DateTimeZone.forID("America/Los_Angeles"))));
		}
		return new JSONObject()
				.put("OperationType", "GetOrderInfoRequest")
				.put("RequestBody", new JSONObject()
						.put("PageIndex", String.valueOf(pageIndex))
						.put("PageSize", String.valueOf(pageSize))
						.put("RequestCriteria", criteria));
	}

	/**
	 * The error text of a reply, or null when the reply reports success.
	 */
	@Nullable
	private static String errorOf(@Nullable JsonNode reply) {
		// A missing reply counts as an error, never as success.
		if (reply == null) {
			return "Newegg sent no reply.";
		}
		// An array reply is treated as a list of errors. Their messages are joined with "; ", and
		// an entry without a Message is shown whole.
		if (reply.isArray()) {
			JSONArray errors = reply.getArray();
			List<String> messages = new ArrayList<>();
			for (int i = 0; i < errors.length(); i++) {
				JSONObject e = errors.optJSONObject(i);
				if (e != null) {
					messages.add(e.optString("Message", e.toString()));
				}
			}
			return messages.isEmpty() ? "Newegg reported an error." : String.join("; ", messages);
		}
		// An object reply counts as success only when IsSuccess is true. A missing field counts as
		// failure.
		return reply.getObject().optBoolean("IsSuccess", false) ? null : "Newegg reported an error: " + reply.getObject();
	}

	/**
	 * Asks Newegg for one order with the credentials.
	 * @return "Successful" when Newegg accepts them, else the error Newegg reports
	 */
	@NotNull
	public String isOrderUrlValid() throws UnirestException {
		// This asks for page 1 with one order and no status or date filter, so only the
		// credentials can make it fail.
		String error = errorOf(put("/ordermgmt/order/orderinfo", orderInfoRequest(1, 1, null, null)));
		return error == null ? "Successful" : error;
	}

	/**
	 * The replies, one per page, listing the orders with the status placed since the given time
	 * (all of them for no time); each reply holds its orders in ResponseBody.OrderInfoList.
	 */
	@NotNull
	public List<JSONObject> getOrdersSinceForStatus(@Nullable DateTime since, @NotNull String status) throws UnirestException, NeweggCommunicationException {
		List<JSONObject> pages = new ArrayList<>();
		int page = 1;
		int pageCount = 1;
		// The loop starts by assuming a single page. Each reply's TotalPageCount decides how far
		// it goes: 250 orders at PAGE_SIZE 100 would report 3, so pages 1 to 3 are read.
		while (page <= pageCount) {
			JsonNode reply = put("/ordermgmt/order/orderinfo", orderInfoRequest(page, PAGE_SIZE, status, since));
			String error = errorOf(reply);
			if (error != null) {
				// Any failed page aborts the whole fetch, and pages already read are discarded.
				throw new NeweggCommunicationException(error, null);
			}
			JSONObject json = reply.getObject();
			pages.add(json);
			JSONObject body = json.optJSONObject("ResponseBody");
			JSONObject pageInfo = body != null ? body.optJSONObject("PageInfo") : null;
			// The count is re-read on every page. A missing PageInfo, or a count lower than the
			// current page, ends the loop after this page.
			pageCount = pageInfo != null ? pageInfo.optInt("TotalPageCount", 1) : 1;
			page++;
		}
		return pages;
	}

	/**
	 * Tells Newegg the order has shipped: one package per box with a tracking number, listing the
	 * items of the box.
	 * @throws NeweggOrderUpdateException when no box of the order has a tracking number
	 * @throws NeweggCommunicationException when Newegg cannot be reached
	 */
	@NotNull
	public ShipmentReply doShipment(@NotNull Order order) throws NeweggOrderUpdateException, NeweggCommunicationException {
		StringBuilder packages = new StringBuilder();
		// Carrier and service come from the order, so every package repeats the same ones.
		String carrier = OrderService.getEffectiveShipViaProvider(order).toString("");
		String service = OrderService.getEffectiveShipType(order).toString("");
		for (OrderBox box : order.getBoxes()) {
			String tracking = OrderBoxService.getEffectiveTrackingNumber(box).toString("").trim();
			// Boxes without a tracking number are left out, and their items go unreported.
			if (tracking.isEmpty()) {
				continue;
			}
			// Every value passes through xml(), so characters such as '&' or '<' in part numbers
			// cannot break the document.
			packages.append("<Package><TrackingNumber>").append(xml(tracking)).append("</TrackingNumber>")
					.append("<ShipCarrier>").append(xml(carrier)).append("</ShipCarrier>")
					.append("<ShipService>").append(xml(service)).append("</ShipService><ItemList>");
			for (OrderItem item : box.getItems()) {
				packages.append("<Item><SellerPartNumber>").append(xml(item.getPartNumber().toString(""))).append("</SellerPartNumber>")
						.append("<ShippedQty>").append(item.getQuantity().intValue(0)).append("</ShippedQty></Item>");
			}
			packages.append("</ItemList></Package>");
		}
		if (packages.length() == 0) {
			throw new NeweggOrderUpdateException("the order has no tracking number");
		}
		// The XML document is sent as the string value of the Value field of the JSON body.
		String shipment = "<Shipment><Header><SellerID>" + xml(sellerId) + "</SellerID><SONumber>" + xml(order.getId())
				+ "</SONumber></Header><PackageList>" + packages + "</PackageList></Shipment>";
		JSONObject body = new JSONObject().put("Action", "2").put("Value", shipment);
		JsonNode reply;
		try {
			// Only transport failures throw here. An error reply from Newegg comes back inside the
			// ShipmentReply.
			reply = put("/ordermgmt/orderstatus/orders/" + order.getId(), body);
		} catch (UnirestException e) {
			throw new NeweggCommunicationException("Unable to reach Newegg: " + e.getMessage(), e);
		}
		if (reply == null) {
			throw new NeweggCommunicationException("Newegg sent no reply.", null);
		}
		if (reply.isArray()) {
			// An array reply is wrapped as a failed reply with the array under Errors, so callers
			// always read a single object shape.
			return new ShipmentReply(new JSONObject().put("IsSuccess", false).put("Errors", reply.getArray()));
		}
		return new ShipmentReply(reply.getObject());
	}

	@NotNull
	private static String xml(@Nullable String s) {
		// Null becomes empty text.
		return s == null ? "" : StringEscapeUtils.escapeXml10(s);
	}
}
