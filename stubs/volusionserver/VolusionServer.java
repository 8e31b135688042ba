package volusionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import standin.StandInHttp;

/**
 * A stand-in for a Volusion store's XML export and import page, as the program's Volusion module
 * uses it, on 127.0.0.1. It holds the store's Orders, Products and Customers records (elements of
 * those names with their columns as child elements; an order's lines as OrderDetails) and answers:
 * <ul>
 * <li>a GET with Login, EncryptedPassword, EDI_Name (ending in the table's name), SELECT_Columns
 * ("*" for all columns, else a list; table prefixes such as "o." are left out) and perhaps
 * WHERE_Column and WHERE_Value: an xmldata document of the matching records, the key column (e.g.
 * ProductID) always included;</li>
 * <li>a POST with Import=Insert-Update of an xmldata document of TrackingNumbers: each one's
 * TrackingNumber is added to its order (OrderID), which becomes Shipped when MarkOrderShipped is
 * true; a number the order already has is refused as a duplicate. The answer gives each
 * TrackingNumbers' OrderID with Success and Message.</li>
 * </ul>
 * Another login or password gets HTTP 401.
 * Usage: {@code java -cp target/classes volusionserver.VolusionServer PORT LOGIN PASSWORD}; the
 * order URL it prints ({@link #getOrderUrl()}) is the one to enter in the program's Volusion account.
 */
public class VolusionServer {

	private static final String XML = "text/xml; charset=utf-8";

	private final HttpServer server;
	private final String login;
	private final String password;
	private final Map<String, List<Element>> tables = new LinkedHashMap<String, List<Element>>();

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: VolusionServer PORT LOGIN PASSWORD");
			System.exit(2);
		}
		VolusionServer server = new VolusionServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Volusion stand-in: order URL " + server.getOrderUrl());
	}

	public VolusionServer(int port, String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		for (String table : new String[] { "Orders", "Products", "Customers" })
			tables.put(table, new ArrayList<Element>());
		server = StandInHttp.start(port, "/net/WebService.aspx", this::answer);
	}

	/** The store's order export URL. */
	public String getOrderUrl() throws IOException {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/net/WebService.aspx?Login=" + URLEncoder.encode(login, "UTF-8")
				+ "&EncryptedPassword=" + URLEncoder.encode(password, "UTF-8") + "&EDI_Name=Generic/Orders&SELECT_Columns=*";
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a record, an Orders, Products or Customers element. */
	public synchronized void add(String record) throws DocumentException {
		Element element = DocumentHelper.parseText(record).getRootElement();
		tables.get(element.getName()).add(element);
	}

	/** The order with the id as XML, or null. */
	public synchronized String getOrder(String id) {
		Element order = find("Orders", "OrderID", id);
		return order == null ? null : order.asXML();
	}

	private Element find(String table, String column, String value) {
		for (Element record : tables.get(table)) {
			if (value.equals(record.elementTextTrim(column)))
				return record;
		}
		return null;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		Map<String, String> params = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
		if (!login.equals(params.get("Login")) || !password.equals(params.get("EncryptedPassword"))) {
			StandInHttp.send(exchange, 401, "Login failed.", "text/plain; charset=utf-8");
			return;
		}
		if ("Insert-Update".equals(params.get("Import")) && exchange.getRequestMethod().equals("POST")) {
			try {
				StandInHttp.send(exchange, 200, update(DocumentHelper.parseText(body).getRootElement()), XML);
			} catch (DocumentException e) {
				StandInHttp.send(exchange, 400, "The import is not XML.", "text/plain; charset=utf-8");
			}
			return;
		}
		String name = String.valueOf(params.get("EDI_Name"));
		String table = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (!tables.containsKey(table) || params.get("SELECT_Columns") == null) {
			StandInHttp.send(exchange, 400, "Unknown export " + name + ".", "text/plain; charset=utf-8");
			return;
		}
		StandInHttp.send(exchange, 200, export(table, params.get("SELECT_Columns"), params.get("WHERE_Column"), params.get("WHERE_Value")), XML);
	}

	private String export(String table, String columns, String whereColumn, String whereValue) {
		String key = table.substring(0, table.length() - 1) + "ID";
		Element xmldata = DocumentHelper.createElement("xmldata");
		for (Element record : tables.get(table)) {
			if (whereColumn != null && !String.valueOf(whereValue).equals(record.elementTextTrim(column(whereColumn))))
				continue;
			if (columns.contains("*")) {
				xmldata.add(record.createCopy());
				continue;
			}
			Element selected = xmldata.addElement(table);
			selected.addElement(key).setText(record.elementTextTrim(key));
			for (String column : columns.split(",")) {
				Element value = record.element(column(column));
				if (value != null && !column(column).equals(key))
					selected.add(value.createCopy());
			}
		}
		return xmldata.asXML();
	}

	private String update(Element xmldata) {
		Element answer = DocumentHelper.createElement("xmldata");
		for (Object each : xmldata.elements("TrackingNumbers")) {
			Element tracking = (Element) each;
			String id = String.valueOf(tracking.elementTextTrim("OrderID"));
			Element order = find("Orders", "OrderID", id);
			String number = tracking.elementTextTrim("TrackingNumber");
			String message;
			if (order == null) {
				message = "Order " + id + " not found.";
			} else if (number == null || number.isEmpty()) {
				message = "A tracking number is required.";
			} else if (order.selectSingleNode("TrackingNumbers[TrackingNumber='" + number.replace("'", "") + "']") != null) {
				message = "Tracking number " + number + " is a duplicate for order " + id + ".";
			} else {
				message = null;
				order.add(tracking.createCopy());
				if ("true".equalsIgnoreCase(tracking.elementTextTrim("MarkOrderShipped"))) {
					if (order.element("OrderStatus") == null)
						order.addElement("OrderStatus");
					order.element("OrderStatus").setText("Shipped");
				}
			}
			Element result = answer.addElement("TrackingNumbers");
			result.addElement("OrderID").setText(id);
			result.addElement("Success").setText(message == null ? "True" : "False");
			result.addElement("Message").setText(message == null ? "Tracking number added." : message);
		}
		return answer.asXML();
	}

	/** The column's name without its table prefix ("o.OrderStatus" gives "OrderStatus"). */
	private static String column(String column) {
		return column.substring(column.indexOf('.') + 1).trim();
	}
}
