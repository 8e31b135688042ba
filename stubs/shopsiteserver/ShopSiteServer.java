package shopsiteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import standin.StandInHttp;

/**
 * A stand-in for a ShopSite store's order download (its XML order export, db_xml), as the
 * program's ShopSite module uses it with basic authentication, on 127.0.0.1. It holds orders (each
 * an Order element of ShopSite's XML, and the day it was placed) and answers a GET with
 * startdate=MM/dd/yyyy by a ShopSiteOrders document of the orders placed on or after that day.
 * Requests with another user name or password get HTTP 401.
 * Usage: {@code java -cp target/classes shopsiteserver.ShopSiteServer PORT USER PASSWORD}; the
 * address to enter in the program is then http://127.0.0.1:PORT/cgi-bin/sc/db_xml.cgi.
 */
public class ShopSiteServer {

	private final HttpServer server;
	private final String credentials;
	private final List<Date> dates = new ArrayList<Date>();
	private final List<String> orders = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: ShopSiteServer PORT USER PASSWORD");
			System.exit(2);
		}
		ShopSiteServer server = new ShopSiteServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("ShopSite stand-in: order download address " + server.getUrl());
	}

	public ShopSiteServer(int port, String user, String password) throws IOException {
		credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = StandInHttp.start(port, "/cgi-bin/sc/db_xml.cgi", this::answer);
	}

	/** The address of the store's order download. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/sc/db_xml.cgi";
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an order placed at the given time, an Order element of ShopSite's XML. */
	public synchronized void addOrder(Date placed, String orderElement) {
		dates.add(placed);
		orders.add(orderElement);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		IOUtils.toByteArray(exchange.getRequestBody());
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ShopSite\"");
			StandInHttp.send(exchange, 401, "<html><body>Authorization required.</body></html>", "text/xml; charset=utf-8");
			return;
		}
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		Date start;
		try {
			start = params.containsKey("startdate") ? new SimpleDateFormat("MM/dd/yyyy").parse(params.get("startdate")) : new Date(0);
		} catch (ParseException e) {
			StandInHttp.send(exchange, 400, "<html><body>Bad startdate.</body></html>", "text/xml; charset=utf-8");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ShopSiteOrders>\n");
		for (int i = 0; i < orders.size(); i++) {
			if (!dates.get(i).before(start))
				xml.append(orders.get(i)).append('\n');
		}
		StandInHttp.send(exchange, 200, xml.append("</ShopSiteOrders>\n").toString(), "text/xml; charset=utf-8");
	}
}
