package woocommerceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A stand-in for a WooCommerce shop with the shop-side plugin that the program's WooCommerce
 * module talks to, on 127.0.0.1. It holds orders (the plugin's order JSON, with "status" and
 * "date") and answers the plugin's requests on any path, all chosen by the "readyshipper"
 * parameter:
 * <ul>
 * <li>info (GET, or POST as a form field): the plugin version;</li>
 * <li>get_shop_order_stubs: the held orders whose status is in order_status ('a','b') and whose
 * date is not before since;</li>
 * <li>get_option_value: the shop setting option_name (weight and dimension units);</li>
 * <li>update_shipment_information (GET parameters or POSTed JSON): marks the order order_id
 * "completed" and keeps the shipment sent (tracking_number, provider, message, date).</li>
 * </ul>
 * A request whose "key" parameter differs from the shop's key gets HTTP 401.
 * Usage: {@code java -cp target/classes woocommerceserver.WooCommerceServer PORT KEY}; the
 * plugin address to enter in the program is then http://127.0.0.1:PORT/?key=KEY.
 */
public class WooCommerceServer {

	private static final String PLUGIN_VERSION = "1.0.4";

	private final HttpServer server;
	private final String key;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: WooCommerceServer PORT KEY");
			System.exit(2);
		}
		WooCommerceServer server = new WooCommerceServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("WooCommerce stand-in: plugin address " + server.getPluginUrl());
	}

	public WooCommerceServer(int port, String key) throws IOException {
		this.key = key;
		options.put("woocommerce_weight_unit", "lbs");
		options.put("woocommerce_dimension_unit", "in");
		server = StandInHttp.start(port, "/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					StandInHttp.sendJson(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
				}
			}
		});
	}

	/** The address of the shop's plugin, with its key. */
	public String getPluginUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/?key=" + key;
	}

	public void stop() {
		server.stop(0);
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

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		JSONObject posted = null;
		if (contentType.contains("json") && body.length > 0)
			posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
		else if (contentType.contains("form") || contentType.contains("multipart"))
			params.putAll(StandInHttp.parseForm(new String(body, StandardCharsets.UTF_8), contentType));
		if (!key.equals(params.get("key"))) {
			StandInHttp.sendJson(exchange, 401, "{\"error\":\"wrong key\"}");
			return;
		}
		String call = String.valueOf(params.get("readyshipper"));
		if (call.equals("info")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("rs_api_version", PLUGIN_VERSION).toString());
		} else if (call.equals("get_shop_order_stubs")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("orders", findOrders(params.get("order_status"), params.get("since"))).toString());
		} else if (call.equals("get_option_value")) {
			String value = options.get(params.get("option_name"));
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("value", value == null ? "" : value).toString());
		} else if (call.equals("update_shipment_information")) {
			JSONObject shipment = posted != null ? posted : new JSONObject(params);
			JSONObject order = getOrder(shipment.optString("order_id"));
			if (order == null) {
				StandInHttp.sendJson(exchange, 200, new JSONObject().put("error", "no such order").toString());
				return;
			}
			synchronized (this) {
				order.put("status", "completed");
				order.put("shipment", shipment);
			}
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("rs_shipment_update", order.optString("id")).toString());
		} else {
			StandInHttp.sendJson(exchange, 200, "{\"error\":\"unknown request\"}");
		}
	}

	private synchronized JSONArray findOrders(String statusList, String since) throws JSONException {
		List<String> statuses = new ArrayList<String>();
		for (String status : Arrays.asList(String.valueOf(statusList).split(",")))
			statuses.add(status.trim().replace("'", ""));
		JSONArray found = new JSONArray();
		for (JSONObject order : orders) {
			// dates in the plugin's form yyyy-MM-dd HH:mm:ss[+zone] compare as text
			String date = order.optString("date");
			if (statuses.contains(order.optString("status")) && (since == null || date.compareTo(since) >= 0))
				found.put(order);
		}
		return found;
	}

	/** The plugin's date form, for orders made by callers. */
	public static String date(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(date);
	}
}
