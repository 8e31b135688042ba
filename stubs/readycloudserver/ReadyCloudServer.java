package readycloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A plain stand-in for the ReadyCloud cloud service, on 127.0.0.1, enough for the program's
 * cloud sync and backup to run: accounts (sign-up, sign-in giving a bearer token, taken logins),
 * one company per account, the order backup (the program's XML order export, kept per order by
 * its primary id), the order restore (the kept orders of a range of order days or times, as one
 * XML page), the organisation's order list the import browser filters by (unique id, order time,
 * shipping status) and the settings backup (the uploaded settings files with their upload time,
 * newest first). Every request but sign-up, sign-in and the login
 * check needs a bearer_token from a sign-in; others get HTTP 401. There is no billing: no request
 * is ever refused for payment.
 * Usage: {@code java -cp target/classes readycloudserver.ReadyCloudServer PORT}, then set the
 * program's ReadyCloud address (setting READYCLOUD_ENDPOINT, or READYCLOUD_TEST_ENDPOINT in test
 * mode) to http://127.0.0.1:PORT.
 */
public class ReadyCloudServer {

	private final HttpServer server;
	/** login -> password */
	private final Map<String, String> accounts = new LinkedHashMap<String, String>();
	/** token -> login */
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	/** login -> (primary id -> order element as XML) */
	private final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	/** login -> settings files, newest first */
	private final Map<String, List<JSONObject>> settings = new LinkedHashMap<String, List<JSONObject>>();
	private long nextId = 1;

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: ReadyCloudServer PORT");
			System.exit(2);
		}
		ReadyCloudServer server = new ReadyCloudServer(Integer.parseInt(args[0]));
		System.out.println("ReadyCloud stand-in at " + server.getEndPoint());
	}

	public ReadyCloudServer(int port) throws IOException {
		server = StandInHttp.start(port, "/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					StandInHttp.sendJson(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
				}
			}
		});
	}

	public String getEndPoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an account that can sign in. */
	public synchronized void addAccount(String login, String password) {
		accounts.put(login, password);
	}

	/** The primary ids of the orders backed up for the login. */
	public synchronized List<String> getBackedUpOrders(String login) {
		return new ArrayList<String>(ordersOf(login).keySet());
	}

	private synchronized void answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
		if (path.equals("/api/v1/accounts/") && method.equals("POST")) {
			JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String email = request.getString("email");
			if (accounts.containsKey(email)) {
				StandInHttp.sendJson(exchange, 400, new JSONObject().put("error", "This login is already taken.").toString());
				return;
			}
			accounts.put(email, request.getString("password"));
			StandInHttp.sendJson(exchange, 201, new JSONObject().put("id", nextId++).put("email", email).toString());
			return;
		}
		if (path.startsWith("/api/v1/accounts/unavailable_logins/")) {
			String login = URLDecoder.decode(path.substring("/api/v1/accounts/unavailable_logins/".length()).replace("/", ""), "UTF-8");
			StandInHttp.sendJson(exchange, accounts.containsKey(login) ? 200 : 404, new JSONObject().put("login", login).toString());
			return;
		}
		if (path.equals("/api/v1/accounts/sign_in/")) {
			JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String login = request.optString("login");
			if (!request.optString("password").equals(accounts.get(login))) {
				StandInHttp.sendJson(exchange, 401, new JSONObject().put("error", "Wrong login or password.").toString());
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, login);
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("token", token).toString());
			return;
		}
		String login = tokens.get(params.get("bearer_token"));
		if (login == null) {
			StandInHttp.sendJson(exchange, 401, new JSONObject().put("error", "Not signed in.").toString());
			return;
		}
		JSONObject company = new JSONObject().put("id", companyId(login)).put("name", login + " company");
		if (path.equals("/api/v1/company/")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("objects", new JSONArray().put(company)).toString());
		} else if (path.equals("/api/v1/company/" + companyId(login) + "/")) {
			StandInHttp.sendJson(exchange, 200, company.toString());
		} else if (path.startsWith("/api/v1/remaining_orders/")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("remaining_orders", 1000000).toString());
		} else if (path.equals("/api/v1/order_backup_details/")) {
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("meta", new JSONObject().put("total_count", ordersOf(login).size())).toString());
		} else if (path.equals("/api/v1/order_backup/") && method.equals("POST")) {
			StandInHttp.sendJson(exchange, 201, backUp(login, filePart(exchange, body)).toString());
		} else if (path.equals("/api/v1/order_restore/")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ordercollection"
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:noNamespaceSchemaLocation=\"http://www.shipping-vendor.example/xml/TrueOrder.xsd\">\n");
			int count = 0;
			for (String order : ordersOf(login).values()) {
				if (!inRange(orderTime(order), params.get("order_time__gte"), params.get("order_time__lte")))
					continue;
				xml.append(order).append('\n');
				count++;
			}
			xml.append("</ordercollection>\n");
			JSONObject meta = new JSONObject().put("total_count", count).put("offset", 0).put("next", JSONObject.NULL);
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("meta", meta).put("xml", xml.toString()).toString());
		} else if (path.matches("/api/v2/orgs/[^/]+/orders/")) {
			// the organisation is the account's one company, whatever key the path gives it; the
			// kept orders carry no billing status, so only the shipping status filter leaves any out
			JSONArray results = new JSONArray();
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			for (String order : ordersOf(login).values()) {
				long time = orderTime(order);
				String shipping = Pattern.compile("<shipped\\s*/?>").matcher(order).find() ? "fulfilled" : "unfulfilled";
				if (!inRange(time, params.get("ordered_at__gte"), params.get("ordered_at__lte"))
						|| String.valueOf(params.get("shipping_status__in")).contains("!" + shipping))
					continue;
				results.put(new JSONObject().put("unique_id", element(order, "unique_id")).put("primary_id", element(order, "primary_id"))
						.put("ordered_at", iso.format(new Date(time * 1000L))).put("shipping", new JSONObject().put("status", shipping)));
			}
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("count", results.length()).put("next", JSONObject.NULL)
					.put("results", results).toString());
		} else if (path.equals("/api/v1/settings_backup/") && method.equals("POST")) {
			if (!settings.containsKey(login))
				settings.put(login, new ArrayList<JSONObject>());
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, StandardCharsets.ISO_8859_1));
			JSONObject file = new JSONObject().put("id", nextId++).put("name", name.find() ? name.group(1) : "")
					.put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()))
					.put("data", new String(filePart(exchange, body), StandardCharsets.UTF_8));
			settings.get(login).add(0, file);
			StandInHttp.sendJson(exchange, 201, file.toString());
		} else if (path.equals("/api/v1/settings_backup/")) {
			JSONArray objects = new JSONArray();
			List<JSONObject> files = settings.containsKey(login) ? settings.get(login) : new ArrayList<JSONObject>();
			for (JSONObject file : files) {
				if (params.containsKey("name") && !params.get("name").equals(file.getString("name")))
					continue;
				objects.put(file);
				if ("1".equals(params.get("latest")))
					break;
			}
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("objects", objects).toString());
		} else {
			StandInHttp.sendJson(exchange, 404, new JSONObject().put("error", "Not found.").toString());
		}
	}

	private long companyId(String login) {
		return 100 + new ArrayList<String>(accounts.keySet()).indexOf(login);
	}

	private Map<String, String> ordersOf(String login) {
		if (!orders.containsKey(login))
			orders.put(login, new LinkedHashMap<String, String>());
		return orders.get(login);
	}

	/** The order's order_time, in seconds. */
	private static long orderTime(String order) {
		Matcher time = Pattern.compile("<order_time>\\s*(\\d+)\\s*</order_time>").matcher(order);
		return time.find() ? Long.parseLong(time.group(1)) : 0;
	}

	/** The text of the order's first element of the name, unescaped. */
	private static String element(String order, String name) {
		Matcher element = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(order);
		return element.find() ? element.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
	}

	/**
	 * Whether the time (seconds) lies within the bounds, both included; a bound is a day
	 * (yyyy-MM-dd, the whole day) or a moment (yyyy-MM-dd'T'HH:mm:ssZ); a missing one doesn't bound.
	 */
	private static boolean inRange(long seconds, String from, String to) throws ParseException {
		return (from == null || compare(seconds, from) >= 0) && (to == null || compare(seconds, to) <= 0);
	}

	private static int compare(long seconds, String bound) throws ParseException {
		Date time = new Date(seconds * 1000L);
		if (bound.length() == 10)
			return new SimpleDateFormat("yyyy-MM-dd").format(time).compareTo(bound);
		return time.compareTo(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(bound));
	}

	/** Keeps each order of the export by its primary id and reports what became of each. */
	private JSONObject backUp(String login, byte[] xml) throws JSONException {
		String text = new String(xml, StandardCharsets.UTF_8);
		Matcher orderElement = Pattern.compile("<order[ >].*?</order>", Pattern.DOTALL).matcher(text);
		JSONArray results = new JSONArray();
		int created = 0, updated = 0;
		while (orderElement.find()) {
			String order = orderElement.group();
			String primaryId = element(order, "primary_id");
			String status = ordersOf(login).containsKey(primaryId) ? "updated" : "created";
			if (status.equals("created"))
				created++;
			else
				updated++;
			ordersOf(login).put(primaryId, order);
			results.put(new JSONObject().put("status", status).put("primary_id", primaryId)
					.put("order_id", 5000 + new ArrayList<String>(ordersOf(login).keySet()).indexOf(primaryId)));
		}
		JSONObject counts = new JSONObject().put("error", 0).put("skipped", 0).put("created", created).put("updated", updated);
		return new JSONObject().put("counts", counts).put("order_results", results).put("description", "Backed up.");
	}

	/** The content of the first part of a multipart/form-data body. */
	private static byte[] filePart(HttpExchange exchange, byte[] body) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0)
			return body;
		String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		int content = text.indexOf("\r\n\r\n", start) + 4;
		int end = text.indexOf("\r\n" + boundary, content);
		if (start < 0 || content < 4 || end < 0)
			throw new IOException("No file in the upload.");
		return text.substring(content, end).getBytes(StandardCharsets.ISO_8859_1);
	}
}
