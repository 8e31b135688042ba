package ordermotionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import standin.StandInHttp;

/**
 * A stand-in for OrderMotion's UDI endpoint (XML requests posted to /hdde/xml/udi.asp) of one
 * account, as the program's OrderMotion module uses it, on 127.0.0.1. It holds shipments, each
 * given as the elements of an information response (OrderHeader with OrderNumber, Customer,
 * ShippingInformation with Shipment/ShipmentNumber, OrderDetail), and answers:
 * <ul>
 * <li>ShipmentInformationRequest (parameter ShipmentNumber) and OrderInformationRequest (parameter
 * OrderNumber): the shipment's elements in a ShipmentInformationResponse or
 * OrderInformationResponse;</li>
 * <li>ShipmentStatusUpdateRequest (a ShipmentConfirmation of a shipmentNumber, with Date and
 * TrackingNumber): keeps the confirmation in the shipment; the same confirmation again gets
 * "Nothing to update".</li>
 * </ul>
 * Another HTTPBizID, a missing or unknown number or an unknown request gets an ErrorData/Error in the response.
 * Usage: {@code java -cp target/classes ordermotionserver.OrderMotionUdiServer PORT HTTPBIZID}, then
 * start the program with {@code -Dordermotion.url=http://127.0.0.1:PORT/hdde/xml/udi.asp}.
 */
public class OrderMotionUdiServer {

	private static final String XML = "text/xml; charset=utf-8";

	private final HttpServer server;
	private final String bizId;
	private final Map<String, Element> shipments = new LinkedHashMap<String, Element>();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: OrderMotionUdiServer PORT HTTPBIZID");
			System.exit(2);
		}
		OrderMotionUdiServer server = new OrderMotionUdiServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("OrderMotion stand-in: start the program with -Dordermotion.url=" + server.getUrl());
	}

	public OrderMotionUdiServer(int port, String bizId) throws IOException {
		this.bizId = bizId;
		server = StandInHttp.start(port, "/hdde/xml/udi.asp", this::answer);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hdde/xml/udi.asp";
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a shipment, the elements of its information response. */
	public synchronized void addShipment(String elements) throws DocumentException {
		Element shipment = DocumentHelper.parseText("<Shipment>" + elements + "</Shipment>").getRootElement();
		shipments.put(shipment.valueOf("ShippingInformation/Shipment/ShipmentNumber"), shipment);
	}

	/** The tracking number sent back for the shipment, or null. */
	public synchronized String getTrackingNumber(String shipmentNumber) {
		Element shipment = shipments.get(shipmentNumber);
		return shipment == null ? null : shipment.elementText("TrackingNumber");
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		Document request;
		try {
			request = DocumentHelper.parseText(body);
		} catch (DocumentException e) {
			StandInHttp.send(exchange, 400, error("UDIResponse", "The request is not XML."), XML);
			return;
		}
		Element root = request.getRootElement();
		String name = root.getName();
		String reply = name.endsWith("Request") ? name.substring(0, name.length() - "Request".length()) + "Response" : "UDIResponse";
		if (!bizId.equals(parameter(root, "HTTPBizID"))) {
			StandInHttp.send(exchange, 200, error(reply, "Invalid HTTPBizID."), XML);
		} else if (name.equals("ShipmentInformationRequest") || name.equals("OrderInformationRequest")) {
			StandInHttp.send(exchange, 200, information(reply, name.startsWith("Shipment"), parameter(root, name.startsWith("Shipment") ? "ShipmentNumber" : "OrderNumber")), XML);
		} else if (name.equals("ShipmentStatusUpdateRequest")) {
			StandInHttp.send(exchange, 200, confirm(reply, root.element("ShipmentConfirmation")), XML);
		} else {
			StandInHttp.send(exchange, 200, error(reply, "Unknown request " + name + "."), XML);
		}
	}

	private String information(String reply, boolean byShipment, String number) {
		if (number.isEmpty())
			return error(reply, "No value for " + (byShipment ? "ShipmentID" : "OrderNumber") + " has been provided.");
		for (Element shipment : shipments.values()) {
			String held = shipment.valueOf(byShipment ? "ShippingInformation/Shipment/ShipmentNumber" : "OrderHeader/OrderNumber");
			if (held.equals(number)) {
				StringBuilder xml = new StringBuilder("<" + reply + " version=\"1.00\">");
				for (Object child : shipment.elements()) {
					if (!"TrackingNumber".equals(((Element) child).getName()))
						xml.append(((Element) child).asXML());
				}
				return xml.append("</").append(reply).append(">").toString();
			}
		}
		return error(reply, "No " + (byShipment ? "shipment " : "order ") + number + " found.");
	}

	private String confirm(String reply, Element confirmation) {
		Element shipment = confirmation == null ? null : shipments.get(confirmation.attributeValue("shipmentNumber"));
		if (shipment == null)
			return error(reply, "No such shipment.");
		String tracking = confirmation.elementText("TrackingNumber");
		if (tracking == null || tracking.trim().isEmpty())
			return error(reply, "No value for TrackingNumber has been provided.");
		if (tracking.equals(shipment.elementText("TrackingNumber")))
			return error(reply, "Nothing to update for shipment " + confirmation.attributeValue("shipmentNumber") + ".");
		if (shipment.element("TrackingNumber") == null)
			shipment.addElement("TrackingNumber");
		shipment.element("TrackingNumber").setText(tracking);
		return "<" + reply + " version=\"1.00\"><Success>1</Success></" + reply + ">";
	}

	private static String parameter(Element root, String key) {
		return root.valueOf("UDIParameter/Parameter[@key='" + key + "']").trim();
	}

	private static String error(String reply, String message) {
		Element error = DocumentHelper.createElement(reply).addAttribute("version", "1.00").addElement("ErrorData").addElement("Error");
		error.setText(message);
		return error.getParent().getParent().asXML();
	}
}
