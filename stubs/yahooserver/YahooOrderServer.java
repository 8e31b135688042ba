package yahooserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import standin.StandInHttp;

/**
 * A stand-in for the Yahoo! Store order web service (ystorewsRequest documents posted to
 * /V1/order) of one store, as the program's Yahoo! WS module uses it, on 127.0.0.1. It holds the
 * store's orders (Order elements of the service's XML, each with its numeric OrderID and a
 * StatusList) and answers:
 * <ul>
 * <li>Verb get with an OrderListQuery: for an OrderID the order; for a CountedRange the orders
 * whose ids lie from Start on, Count ids long. A Start or OrderID that is no order's id gets
 * error 20021.</li>
 * <li>Verb update of an Order's CartShipmentInfo: keeps it in the order and adds the status
 * Shipped (7) when its ShipState is shipped; the answer's ProcessingStatus is "All OK".</li>
 * </ul>
 * Errors come in an ErrorResourceList; another StoreID or PartnerStoreContractToken gets one with
 * HTTP 401.
 * Usage: {@code java -cp target/classes yahooserver.YahooOrderServer PORT STOREID TOKEN}, then start
 * the program with {@code -Dyahoo.orders.url=http://127.0.0.1:PORT/V1/order}.
 */
public class YahooOrderServer {

	private static final String XML = "text/xml; charset=utf-8";

	private final HttpServer server;
	private final String storeId;
	private final String token;
	private final TreeMap<Long, Element> orders = new TreeMap<Long, Element>();

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: YahooOrderServer PORT STOREID TOKEN");
			System.exit(2);
		}
		YahooOrderServer server = new YahooOrderServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Yahoo! stand-in: start the program with -Dyahoo.orders.url=" + server.getUrl());
	}

	public YahooOrderServer(int port, String storeId, String token) throws IOException {
		this.storeId = storeId;
		this.token = token;
		server = StandInHttp.start(port, "/V1/order", this::answer);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/V1/order";
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an order of the store, an Order element. */
	public synchronized void addOrder(String order) throws DocumentException {
		Element element = DocumentHelper.parseText(order).getRootElement();
		orders.put(Long.valueOf(element.elementTextTrim("OrderID")), element);
	}

	/** The order with the id as XML, or null. */
	public synchronized String getOrder(long id) {
		return orders.containsKey(id) ? orders.get(id).asXML() : null;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		Element request;
		try {
			request = DocumentHelper.parseText(body).getRootElement();
		} catch (DocumentException e) {
			StandInHttp.send(exchange, 400, error("10000", "The request is not XML."), XML);
			return;
		}
		if (!storeId.equals(request.elementTextTrim("StoreID")) || !token.equals(request.valueOf("SecurityHeader/PartnerStoreContractToken").trim())) {
			StandInHttp.send(exchange, 401, error("10001", "Invalid StoreID or partner store contract token."), XML);
			return;
		}
		String verb = request.elementTextTrim("Verb");
		Element resources = request.element("ResourceList");
		if ("get".equals(verb) && resources != null && resources.element("OrderListQuery") != null) {
			StandInHttp.send(exchange, 200, list(resources.element("OrderListQuery").element("QueryParams")), XML);
		} else if ("update".equals(verb) && resources != null && resources.element("Order") != null) {
			StandInHttp.send(exchange, 200, update(resources.element("Order")), XML);
		} else {
			StandInHttp.send(exchange, 400, error("10002", "Unknown request."), XML);
		}
	}

	private String list(Element query) {
		String single = query == null ? "" : query.elementTextTrim("OrderID");
		long start;
		long count;
		try {
			start = Long.parseLong(single != null ? single : query.valueOf("CountedRange/Start").trim());
			count = single != null ? 1 : Long.parseLong(query.valueOf("CountedRange/Count").trim());
		} catch (NumberFormatException e) {
			return error("10003", "Bad order id or count.");
		}
		if (!orders.containsKey(start))
			return error("20021", "Order " + start + " not found.");
		StringBuilder xml = new StringBuilder("<ystorewsResponse><Version>1.0</Version><ResponseResourceList><OrderList>");
		for (Element order : orders.subMap(start, start + count).values())
			xml.append(order.asXML());
		return xml.append("</OrderList></ResponseResourceList></ystorewsResponse>").toString();
	}

	private String update(Element change) {
		String id = change.elementTextTrim("OrderID");
		Element order = id != null && id.matches("\\d+") ? orders.get(Long.valueOf(id)) : null;
		Element shipment = change.element("CartShipmentInfo");
		if (order == null)
			return error("20021", "Order " + id + " not found.");
		if (shipment == null)
			return error("10004", "Nothing to update.");
		if (order.element("CartShipmentInfo") != null)
			order.remove(order.element("CartShipmentInfo"));
		order.add(shipment.createCopy());
		if ("shipped".equals(shipment.elementTextTrim("ShipState")))
			order.element("StatusList").addElement("OrderStatus").addElement("StatusID").setText("7");
		return "<ystorewsResponse><Version>1.0</Version><ResponseResourceList><ProcessingStatus>All OK</ProcessingStatus></ResponseResourceList></ystorewsResponse>";
	}

	private static String error(String code, String message) {
		Element error = DocumentHelper.createElement("ystorewsResponse").addElement("ErrorResourceList").addElement("Error");
		error.addElement("Code").setText(code);
		error.addElement("Message").setText(message);
		return error.getParent().getParent().asXML();
	}
}
