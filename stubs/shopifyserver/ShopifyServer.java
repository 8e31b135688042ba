package shopifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A stand-in for a Shopify shop's Admin API (version 2020-04) as the program's Shopify module
 * uses it, over HTTPS on 127.0.0.1 with basic authentication (API key and password). It holds
 * orders (Shopify order JSON) and one active location, and answers:
 * <ul>
 * <li>GET orders/count.json: the number of orders;</li>
 * <li>GET orders.json: the orders matching financial_status / fulfillment_status and
 * created_at_min, at most "limit" a page, further pages named in a Link header (rel="next");</li>
 * <li>GET locations.json: the shop's locations;</li>
 * <li>GET orders/ID/fulfillments.json: the order's fulfillments;</li>
 * <li>POST orders/ID/fulfillments.json: adds a fulfillment (tracking number and company, at a
 * known location) and marks the order fulfilled;</li>
 * <li>PUT orders/ID/fulfillments/FID.json: changes that fulfillment's tracking.</li>
 * </ul>
 * Its certificate is self-signed for 127.0.0.1, made by the JDK's keytool into a key store that
 * callers trust through javax.net.ssl.trustStore (see {@link #getKeyStore()}).
 * Usage: {@code java -cp target/classes shopifyserver.ShopifyServer PORT APIKEY PASSWORD}.
 */
public class ShopifyServer {

	public static final String KEY_STORE_PASSWORD = "standin";
	private static final String API = "/admin/api/2020-04/";
	private static final long LOCATION_ID = 7001L;

	private final HttpsServer server;
	private final File keyStore;
	private final String credentials;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private long nextFulfillmentId = 9001L;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: ShopifyServer PORT APIKEY PASSWORD");
			System.exit(2);
		}
		ShopifyServer server = new ShopifyServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Shopify stand-in at " + server.getStoreUrl() + "; trust it with -Djavax.net.ssl.trustStore="
				+ server.getKeyStore() + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD);
	}

	public ShopifyServer(int port, String apiKey, String password) throws IOException, GeneralSecurityException, InterruptedException {
		credentials = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + password).getBytes(StandardCharsets.UTF_8));
		keyStore = StandInHttp.makeKeyStore("shopify-standin", KEY_STORE_PASSWORD);
		server = StandInHttp.startHttps(port, keyStore, KEY_STORE_PASSWORD, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					StandInHttp.sendJson(exchange, 400, new JSONObject().toString());
				}
			}
		});
	}

	/** The shop's address, to enter in the program. */
	public String getStoreUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The PKCS12 key store holding the server's certificate (password KEY_STORE_PASSWORD). */
	public File getKeyStore() {
		return keyStore;
	}

	public void stop() {
		server.stop(0);
		keyStore.delete();
	}

	/** Adds an order to the shop. */
	public synchronized void addOrder(JSONObject order) {
		orders.add(order);
	}

	/** The shop's order with the given id, or null. */
	public synchronized JSONObject getOrder(String id) {
		for (JSONObject order : orders) {
			if (id.equals(order.optString("id")))
				return order;
		}
		return null;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
		byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			StandInHttp.sendJson(exchange, 401, new JSONObject().put("errors", "[API] Invalid API key or access token").toString());
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		Matcher fulfillments = Pattern.compile(Pattern.quote(API) + "orders/([^/]+)/fulfillments(?:/([^/]+))?\\.json").matcher(path);
		if (path.equals(API + "orders/count.json")) {
			// Counts every order and ignores the query, unlike Shopify, whose count takes the
			// list's filters and by default counts open orders only.
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("count", orders.size()).toString());
		} else if (path.equals(API + "orders.json") && method.equals("GET")) {
			listOrders(exchange, params);
		} else if (path.equals(API + "locations.json")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("locations", new JSONArray().put(
					new JSONObject().put("id", LOCATION_ID).put("name", "Warehouse").put("active", true))).toString());
		} else if (fulfillments.matches()) {
			JSONObject order = getOrder(fulfillments.group(1));
			if (order == null) {
				StandInHttp.sendJson(exchange, 404, new JSONObject().put("errors", "Not Found").toString());
				return;
			}
			if (!order.has("fulfillments"))
				order.put("fulfillments", new JSONArray());
			JSONArray list = order.getJSONArray("fulfillments");
			if (method.equals("GET") && fulfillments.group(2) == null) {
				StandInHttp.sendJson(exchange, 200, new JSONObject().put("fulfillments", list).toString());
			} else if (method.equals("POST") && fulfillments.group(2) == null) {
				JSONObject fulfillment = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("fulfillment");
				if (fulfillment.optLong("location_id") != LOCATION_ID) {
					StandInHttp.sendJson(exchange, 422, new JSONObject().put("errors", new JSONObject().put("location_id", "is invalid")).toString());
					return;
				}
				fulfillment.put("id", nextFulfillmentId++);
				fulfillment.put("status", "success");
				list.put(fulfillment);
				order.put("fulfillment_status", "fulfilled");
				StandInHttp.sendJson(exchange, 201, new JSONObject().put("fulfillment", fulfillment).toString());
			} else if (method.equals("PUT") && fulfillments.group(2) != null) {
				JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("fulfillment");
				for (int i = 0; i < list.length(); i++) {
					JSONObject fulfillment = list.getJSONObject(i);
					if (fulfillment.optString("id").equals(fulfillments.group(2))) {
						for (String key : new String[] { "tracking_number", "tracking_company" })
							if (change.has(key))
								fulfillment.put(key, change.get(key));
						StandInHttp.sendJson(exchange, 200, new JSONObject().put("fulfillment", fulfillment).toString());
						return;
					}
				}
				StandInHttp.sendJson(exchange, 404, new JSONObject().put("errors", "Not Found").toString());
			} else {
				StandInHttp.sendJson(exchange, 405, new JSONObject().put("errors", "Method Not Allowed").toString());
			}
		} else {
			StandInHttp.sendJson(exchange, 404, new JSONObject().put("errors", "Not Found").toString());
		}
	}

	private void listOrders(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject order : orders) {
			String created = order.optString("created_at");
			String since = params.get("created_at_min");
			// Compares the first 19 characters as text, so a time zone offset is ignored, unlike
			// Shopify, which compares moments.
			if (since != null && created.substring(0, Math.min(19, created.length())).compareTo(since) < 0)
				continue;
			if (params.containsKey("financial_status") && !params.get("financial_status").equals(order.optString("financial_status")))
				continue;
			if (params.containsKey("fulfillment_status") && !fulfillmentMatches(params.get("fulfillment_status"), order.optString("fulfillment_status", "")))
				continue;
			found.add(order);
		}
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 50;
		// page_info is a plain offset into the matched orders, unlike Shopify's opaque cursor, and
		// limit has no cap, where Shopify allows at most 250.
		int from = params.containsKey("page_info") ? Integer.parseInt(params.get("page_info")) : 0;
		JSONArray page = new JSONArray();
		for (int i = from; i < found.size() && i < from + limit; i++)
			page.put(found.get(i));
		// Only a next link is sent; Shopify also names the previous page.
		if (from + limit < found.size()) {
			String next = getStoreUrl() + API + "orders.json?limit=" + limit + "&page_info=" + (from + limit);
			exchange.getResponseHeaders().set("Link", "<" + next + ">; rel=\"next\"");
		}
		StandInHttp.sendJson(exchange, 200, new JSONObject().put("orders", page).toString());
	}

	private static boolean fulfillmentMatches(String filter, String status) {
		if (filter.equals("unfulfilled"))
			return status.isEmpty() || status.equals("partial");
		if (filter.equals("not_fulfilled"))
			return status.isEmpty();
		if (filter.equals("partially_fulfilled"))
			return status.equals("partial");
		return filter.equals(status);
	}
}
