package neweggserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A stand-in for the Newegg Marketplace API of one seller, as the program's Newegg module uses it,
 * on 127.0.0.1. It holds orders (Newegg's OrderInfo JSON, with OrderNumber, OrderStatus and
 * OrderDate as MM/dd/yyyy HH:mm:ss Pacific time) and answers:
 * <ul>
 * <li>PUT /ordermgmt/order/orderinfo (GetOrderInfoRequest): the orders of RequestCriteria's
 * Status placed from OrderDateFrom on, a page of PageSize at PageIndex, with PageInfo;</li>
 * <li>PUT /ordermgmt/orderstatus/orders/NUMBER (Action 2, a Shipment document): ships the order's
 * packages that have a tracking number, marks the order shipped (2) and reports each package.</li>
 * </ul>
 * Requests with another seller id or secret key get Newegg's error list (HTTP 401).
 * Usage: {@code java -cp target/classes neweggserver.NeweggServer PORT SELLERID SECRETKEY}, then
 * start the program with {@code -Dnewegg.api.url=http://127.0.0.1:PORT}.
 */
public class NeweggServer {

	private final HttpServer server;
	private final String sellerId;
	private final String secretKey;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: NeweggServer PORT SELLERID SECRETKEY");
			System.exit(2);
		}
		NeweggServer server = new NeweggServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Newegg stand-in: start the program with -Dnewegg.api.url=" + server.getApiUrl());
	}

	public NeweggServer(int port, String sellerId, String secretKey) throws IOException {
		this.sellerId = sellerId;
		this.secretKey = secretKey;
		server = StandInHttp.start(port, "/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException | ParseException e) {
					StandInHttp.sendJson(exchange, 400, error("CE001", String.valueOf(e.getMessage())).toString());
				}
			}
		});
	}

	public String getApiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an order of the seller. */
	public synchronized void addOrder(JSONObject order) {
		orders.add(order);
	}

	/** The seller's order with the given number, or null. */
	public synchronized JSONObject getOrder(String number) {
		for (JSONObject order : orders) {
			if (number.equals(order.optString("OrderNumber")))
				return order;
		}
		return null;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException, ParseException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		String query = String.valueOf(exchange.getRequestURI().getRawQuery());
		Matcher seller = Pattern.compile("(?:^|&)sellerid=([^&]*)").matcher(query);
		if (!seller.find() || !sellerId.equals(URLDecoder.decode(seller.group(1), "UTF-8"))
				|| !secretKey.equals(exchange.getRequestHeaders().getFirst("SecretKey"))) {
			StandInHttp.sendJson(exchange, 401, error("CE002", "Invalid seller id or secret key.").toString());
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/ordermgmt/order/orderinfo") && exchange.getRequestMethod().equals("PUT")) {
			JSONObject request = new JSONObject(body).getJSONObject("RequestBody");
			StandInHttp.sendJson(exchange, 200, orderInfo(request).toString());
		} else if (path.startsWith("/ordermgmt/orderstatus/orders/") && exchange.getRequestMethod().equals("PUT")) {
			JSONObject order = getOrder(path.substring("/ordermgmt/orderstatus/orders/".length()));
			if (order == null) {
				StandInHttp.sendJson(exchange, 404, error("SO011", "No such order.").toString());
				return;
			}
			StandInHttp.sendJson(exchange, 200, ship(order, new JSONObject(body).getString("Value")).toString());
		} else {
			StandInHttp.sendJson(exchange, 404, error("CE404", "No such resource.").toString());
		}
	}

	private JSONObject orderInfo(JSONObject request) throws JSONException, ParseException {
		JSONObject criteria = request.optJSONObject("RequestCriteria");
		String status = criteria == null ? null : criteria.optString("Status", null);
		String from = criteria == null ? null : criteria.optString("OrderDateFrom", null);
		SimpleDateFormat newegg = pacific("MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat asked = pacific("yyyy-MM-dd HH:mm:ss");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject order : orders) {
			if (status != null && !status.equals(order.optString("OrderStatus")))
				continue;
			if (from != null && newegg.parse(order.getString("OrderDate")).before(asked.parse(from)))
				continue;
			found.add(order);
		}
		int size = Math.max(1, request.optInt("PageSize", 100));
		int index = Math.max(1, request.optInt("PageIndex", 1));
		JSONArray page = new JSONArray();
		for (int i = (index - 1) * size; i < found.size() && i < index * size; i++)
			page.put(found.get(i));
		JSONObject pageInfo = new JSONObject().put("TotalCount", found.size()).put("TotalPageCount", (found.size() + size - 1) / size)
				.put("PageIndex", index).put("PageSize", size);
		return new JSONObject().put("IsSuccess", true).put("OperationType", "GetOrderInfoResponse").put("SellerID", sellerId)
				.put("ResponseBody", new JSONObject().put("PageInfo", pageInfo).put("OrderInfoList", page));
	}

	private JSONObject ship(JSONObject order, String shipment) throws JSONException {
		JSONArray packages = new JSONArray();
		Matcher each = Pattern.compile("<Package>(.*?)</Package>", Pattern.DOTALL).matcher(shipment);
		while (each.find()) {
			String tracking = element(each.group(1), "TrackingNumber");
			boolean ok = !tracking.isEmpty();
			packages.put(new JSONObject().put("TrackingNumber", tracking).put("ShipCarrier", element(each.group(1), "ShipCarrier"))
					.put("ProcessStatus", ok ? "true" : "false").put("ProcessResult", ok ? "Shipped." : "A tracking number is required."));
		}
		if (packages.length() > 0) {
			order.put("OrderStatus", 2);
			order.put("PackageList", packages);
		}
		JSONObject result = new JSONObject().put("OrderNumber", order.optString("OrderNumber"))
				.put("Shipment", new JSONObject().put("PackageList", packages));
		return new JSONObject().put("IsSuccess", packages.length() > 0).put("Result", result);
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim() : "";
	}

	private static SimpleDateFormat pacific(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return format;
	}

	private static JSONArray error(String code, String message) throws JSONException {
		return new JSONArray().put(new JSONObject().put("Code", code).put("Message", message));
	}
}
