package bigcommerceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A stand-in for a BigCommerce store's API (version 2, under /api/v2) as the program's
 * BigCommerce module uses it, over HTTPS on 127.0.0.1 with basic authentication (user name and
 * API token). It holds orders (BigCommerce order JSON, each with its shipping addresses and
 * products) and answers:
 * <ul>
 * <li>GET time.json: the store's time (used to check the credentials);</li>
 * <li>GET orderstatuses.json: the order statuses;</li>
 * <li>GET orders/count.json and orders.json: the orders of status_id created since
 * min_date_created, "limit" a page at "page"; each order names the addresses of its shipping
 * addresses and products;</li>
 * <li>GET orders/ID/shippingaddresses.json and orders/ID/products.json;</li>
 * <li>GET orders/ID/shipments/count.json and orders/ID/shipments (XML);</li>
 * <li>POST orders/ID/shipments: adds a shipment (tracking number, address and items, sent as XML
 * or JSON) and marks the order Shipped;</li>
 * <li>PUT orders/ID/shipments/FID.json: changes that shipment's tracking number.</li>
 * </ul>
 * Its certificate is self-signed for 127.0.0.1, made by the JDK's keytool into a key store that
 * callers trust through javax.net.ssl.trustStore (see {@link #getKeyStore()}).
 * Usage: {@code java -cp target/classes bigcommerceserver.BigCommerceServer PORT USER TOKEN}; the
 * store address to enter is then https://127.0.0.1:PORT/api/v2.
 */
public class BigCommerceServer {

	public static final String KEY_STORE_PASSWORD = "standin";
	private static final String API = "/api/v2";
	private static final String[] STATUSES = { "Incomplete", "Pending", "Shipped", "Partially Shipped", "Refunded", "Cancelled",
			"Declined", "Awaiting Payment", "Awaiting Pickup", "Awaiting Shipment", "Completed", "Awaiting Fulfillment" };
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private final HttpsServer server;
	private final File keyStore;
	private final String credentials;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final Map<String, JSONArray> addresses = new LinkedHashMap<String, JSONArray>();
	private final Map<String, JSONArray> products = new LinkedHashMap<String, JSONArray>();
	private final Map<String, JSONArray> shipments = new LinkedHashMap<String, JSONArray>();
	private long nextShipmentId = 1;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: BigCommerceServer PORT USER TOKEN");
			System.exit(2);
		}
		BigCommerceServer server = new BigCommerceServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("BigCommerce stand-in at " + server.getStoreUrl() + "; trust it with -Djavax.net.ssl.trustStore="
				+ server.getKeyStore() + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD);
	}

	public BigCommerceServer(int port, String user, String token) throws IOException, GeneralSecurityException, InterruptedException {
		credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
		keyStore = StandInHttp.makeKeyStore("bigcommerce-standin", KEY_STORE_PASSWORD);
		server = StandInHttp.startHttps(port, keyStore, KEY_STORE_PASSWORD, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException | java.text.ParseException e) {
					StandInHttp.sendJson(exchange, 400, new JSONArray().put(new JSONObject().put("status", 400).put("message", String.valueOf(e.getMessage()))).toString());
				}
			}
		});
	}

	/** The store's API address, to enter in the program. */
	public String getStoreUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + API;
	}

	/** The PKCS12 key store holding the server's certificate (password KEY_STORE_PASSWORD). */
	public File getKeyStore() {
		return keyStore;
	}

	public void stop() {
		server.stop(0);
		keyStore.delete();
	}

	/**
	 * Adds an order with its shipping addresses and products; the order's status is its
	 * status_id.
	 */
	public synchronized void addOrder(JSONObject order, JSONArray shippingAddresses, JSONArray orderProducts) throws JSONException {
		String id = order.getString("id");
		order.put("shipping_addresses", new JSONObject().put("url", getStoreUrl() + "/orders/" + id + "/shippingaddresses.json"));
		order.put("products", new JSONObject().put("url", getStoreUrl() + "/orders/" + id + "/products.json"));
		order.put("status", STATUSES[order.getInt("status_id")]);
		orders.add(order);
		addresses.put(id, shippingAddresses);
		products.put(id, orderProducts);
		shipments.put(id, new JSONArray());
	}

	/** The store's order with the given id, or null. */
	public synchronized JSONObject getOrder(String id) {
		for (JSONObject order : orders) {
			if (id.equals(order.optString("id")))
				return order;
		}
		return null;
	}

	/** The shipments of the order. */
	public synchronized JSONArray getShipments(String id) {
		return shipments.get(id);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException, java.text.ParseException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			StandInHttp.sendJson(exchange, 401, new JSONArray().put(new JSONObject().put("status", 401).put("message", "No valid credentials were found in this request")).toString());
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		Matcher sub = Pattern.compile(Pattern.quote(API) + "/orders/([^/]+)/(shippingaddresses\\.json|products\\.json|shipments/count\\.json|shipments(?:/([^/.]+)\\.json)?)").matcher(path);
		if (path.equals(API + "/time.json")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("time", System.currentTimeMillis() / 1000).toString());
		} else if (path.equals(API + "/orderstatuses.json")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < STATUSES.length; i++)
				list.put(new JSONObject().put("id", i).put("name", STATUSES[i]));
			StandInHttp.sendJson(exchange, 200, list.toString());
		} else if (path.equals(API + "/orders/count.json")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("count", find(params).size()).toString());
		} else if (path.equals(API + "/orders.json")) {
			List<JSONObject> found = find(params);
			// This stub puts no upper bound on limit, unlike the BigCommerce API, which allows at
			// most 250.
			int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 50;
			int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
			JSONArray list = new JSONArray();
			for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++)
				list.put(found.get(i));
			if (list.length() == 0)
				StandInHttp.sendJson(exchange, 204, "");
			else
				StandInHttp.sendJson(exchange, 200, list.toString());
		} else if (sub.matches() && getOrder(sub.group(1)) != null) {
			String id = sub.group(1);
			String what = sub.group(2);
			if (what.equals("shippingaddresses.json")) {
				StandInHttp.sendJson(exchange, 200, addresses.get(id).toString());
			} else if (what.equals("products.json")) {
				StandInHttp.sendJson(exchange, 200, products.get(id).toString());
			} else if (what.equals("shipments/count.json")) {
				StandInHttp.sendJson(exchange, 200, new JSONObject().put("count", shipments.get(id).length()).toString());
			} else if (what.equals("shipments") && method.equals("GET")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><shipments>");
				for (int i = 0; i < shipments.get(id).length(); i++) {
					JSONObject shipment = shipments.get(id).getJSONObject(i);
					xml.append("<shipment><id>").append(shipment.get("id")).append("</id><order_id>").append(id)
							.append("</order_id><tracking_number>").append(shipment.optString("tracking_number")).append("</tracking_number></shipment>");
				}
				StandInHttp.send(exchange, 200, xml.append("</shipments>").toString(), "application/xml; charset=utf-8");
			} else if (what.equals("shipments") && method.equals("POST")) {
				JSONObject shipment = body.trim().startsWith("{") ? new JSONObject(body) : fromXml(body);
				shipment.put("id", nextShipmentId++);
				shipments.get(id).put(shipment);
				getOrder(id).put("status_id", 2).put("status", STATUSES[2]);
				StandInHttp.sendJson(exchange, 201, shipment.toString());
			} else if (sub.group(3) != null && method.equals("PUT")) {
				JSONObject change = body.trim().startsWith("{") ? new JSONObject(body) : fromXml(body);
				for (int i = 0; i < shipments.get(id).length(); i++) {
					JSONObject shipment = shipments.get(id).getJSONObject(i);
					if (shipment.optString("id").equals(sub.group(3))) {
						if (change.has("tracking_number"))
							shipment.put("tracking_number", change.get("tracking_number"));
						StandInHttp.sendJson(exchange, 200, shipment.toString());
						return;
					}
				}
				StandInHttp.sendJson(exchange, 404, new JSONArray().put(new JSONObject().put("status", 404).put("message", "The requested resource was not found.")).toString());
			} else {
				StandInHttp.sendJson(exchange, 405, new JSONArray().put(new JSONObject().put("status", 405).put("message", "Method not allowed.")).toString());
			}
		} else {
			StandInHttp.sendJson(exchange, 404, new JSONArray().put(new JSONObject().put("status", 404).put("message", "The requested resource was not found.")).toString());
		}
	}

	private List<JSONObject> find(Map<String, String> params) throws java.text.ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject order : orders) {
			// Only status_id and min_date_created filter here. The BigCommerce API also filters on
			// others, such as min_id and max_id, which this stub ignores.
			if (params.containsKey("status_id") && !params.get("status_id").equals(order.optString("status_id")))
				continue;
			// Only the RFC 2822 form is parsed here, and any other form gives a 400. The
			// BigCommerce API also accepts ISO 8601 dates for min_date_created.
			if (params.containsKey("min_date_created")
					&& format.parse(order.optString("date_created")).before(format.parse(params.get("min_date_created"))))
				continue;
			found.add(order);
		}
		return found;
	}

	/** The plain elements of a shipment sent as XML (with or without a root), as JSON. */
	private static JSONObject fromXml(String xml) throws JSONException {
		JSONObject shipment = new JSONObject();
		Matcher element = Pattern.compile("<(order_address_id|tracking_number|comments|shipping_method)>(.*?)</\\1>", Pattern.DOTALL).matcher(xml);
		while (element.find())
			shipment.put(element.group(1), element.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		JSONArray items = new JSONArray();
		Matcher item = Pattern.compile("<order_product_id>(.*?)</order_product_id>\\s*<quantity>(.*?)</quantity>", Pattern.DOTALL).matcher(xml);
		while (item.find())
			items.put(new JSONObject().put("order_product_id", item.group(1)).put("quantity", item.group(2)));
		return shipment.put("items", items);
	}

	/** An order date in the store's form. */
	public static String date(java.util.Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}
}
