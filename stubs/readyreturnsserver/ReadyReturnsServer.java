package readyreturnsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInHttp;

/**
 * A stand-in for a returns shop (its order import, api.php/orders) that the program's returns
 * export module uploads shipped orders to, on 127.0.0.1. A POST with the form fields key (the
 * SHA-1 of the shop's licence key, upper case without dashes), xml (the program's XML order
 * export), method=put and overwrite keeps each order by its primary id. Orders the shop already
 * has are refused, naming them, unless overwrite is true; a wrong key is refused too.
 * Usage: {@code java -cp target/classes readyreturnsserver.ReadyReturnsServer PORT LICENCEKEY};
 * the store address to enter in the program is then http://127.0.0.1:PORT.
 */
public class ReadyReturnsServer {

	private final HttpServer server;
	private final String key;
	private final Map<String, String> orders = new LinkedHashMap<String, String>();
	private final Map<String, Integer> uploads = new LinkedHashMap<String, Integer>();

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: ReadyReturnsServer PORT LICENCEKEY");
			System.exit(2);
		}
		ReadyReturnsServer server = new ReadyReturnsServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Returns shop stand-in at " + server.getStoreUrl());
	}

	public ReadyReturnsServer(int port, String licenceKey) throws IOException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(licenceKey.trim().replace("-", "").toUpperCase().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		key = hex.toString();
		server = StandInHttp.start(port, "/api.php/orders", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (JSONException e) {
					StandInHttp.sendJson(exchange, 500, "{\"success\":false,\"message\":\"Server error.\"}");
				}
			}
		});
	}

	public String getStoreUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The primary ids of the orders the shop has. */
	public synchronized List<String> getOrderIds() {
		return new ArrayList<String>(orders.keySet());
	}

	/** How many times the order was sent. */
	public synchronized int getUploads(String primaryId) {
		Integer count = uploads.get(primaryId);
		return count == null ? 0 : count;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> form = StandInHttp.parseForm(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), contentType);
		if (!exchange.getRequestMethod().equals("POST") || !"put".equals(form.get("method"))) {
			StandInHttp.sendJson(exchange, 405, new JSONObject().put("success", false).put("message", "Unsupported request.").toString());
			return;
		}
		if (!key.equals(form.get("key"))) {
			StandInHttp.sendJson(exchange, 403, new JSONObject().put("success", false).put("message", "Invalid key.").toString());
			return;
		}
		Map<String, String> sent = new LinkedHashMap<String, String>();
		Matcher order = Pattern.compile("<order[ >].*?</order>", Pattern.DOTALL).matcher(String.valueOf(form.get("xml")));
		while (order.find()) {
			Matcher id = Pattern.compile("<primary_id>(.*?)</primary_id>", Pattern.DOTALL).matcher(order.group());
			String primaryId = id.find() ? id.group(1).trim() : "";
			sent.put(primaryId, order.group());
			uploads.put(primaryId, getUploads(primaryId) + 1);
		}
		List<String> duplicates = new ArrayList<String>();
		for (String id : sent.keySet())
			if (orders.containsKey(id))
				duplicates.add(id);
		if (!duplicates.isEmpty() && !"true".equals(form.get("overwrite"))) {
			StringBuilder ids = new StringBuilder();
			for (String id : duplicates)
				ids.append(ids.length() == 0 ? "" : ", ").append(id);
			StandInHttp.sendJson(exchange, 200, new JSONObject().put("success", false)
					.put("message", "Found duplicate order(s) with ids: " + ids + ". Could not complete import.").toString());
			return;
		}
		orders.putAll(sent);
		StandInHttp.sendJson(exchange, 200, new JSONObject().put("success", true).put("message", sent.size() + " order(s) imported.").toString());
	}
}
