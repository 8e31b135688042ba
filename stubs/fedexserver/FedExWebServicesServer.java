/*
 * Answers FedEx SOAP requests from in-memory maps: a registered user key and password unlock a
 * meter, and a subscribed meter unlocks version capture, shipments, closes and deletes, so calls
 * must come in that order after each start. Unlike FedEx, nothing survives a restart, since users,
 * meters and shipments live only in this process.
 */
package fedexserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInHttp;

/**
 * A stand-in for the FedEx web services (SOAP over HTTP at web-services/register, /ship, /close),
 * on 127.0.0.1 at the port given. It serves what the program calls: RegisterWebUser (a user key
 * and password for an account number), Subscription (a meter number for that user),
 * VersionCapture, ValidateShipment and ProcessShipment (a shipment of a subscribed user: its
 * tracking number and a PNG label with the addresses, service and weight), DeleteShipment (a
 * shipment made here and not yet deleted) and the ground and SmartPost closes. Requests with an
 * unknown user, key, password or meter, missing parts or unknown shipments get a reply of severity
 * ERROR, other requests a SOAP fault.
 * <p>
 * Usage: {@code java -cp target/classes fedexserver.FedExWebServicesServer PORT}, then start the
 * program with {@code -Dfedex.url=http://127.0.0.1:PORT/web-services}.
 */
public class FedExWebServicesServer {

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis() % 100000000L * 10);
	/** Web users by key: their password and account number. */
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	/** Meters by number: the key of their user. */
	private final Map<String, String> meters = new ConcurrentHashMap<String, String>();
	/** Shipments by tracking number: the account number, while not deleted. */
	private final Map<String, String> shipments = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("FedEx web services stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/web-services");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return StandInHttp.start(port, "/", new FedExWebServicesServer()::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			Element request = body(exchange.getRequestBody());
			String name = request.getLocalName();
			String replyName = name.replace("Request", "Reply");
			try {
				reply = "<" + replyName + " xmlns=\"" + request.getNamespaceURI() + "\"><HighestSeverity>SUCCESS</HighestSeverity>"
						+ answer(name, request) + "</" + replyName + ">";
			} catch (IllegalArgumentException e) {
				reply = "<" + replyName + " xmlns=\"" + request.getNamespaceURI() + "\"><HighestSeverity>ERROR</HighestSeverity><Notifications>"
						+ "<Severity>ERROR</Severity><Code>1000</Code><Message>" + escape(e.getMessage()) + "</Message></Notifications></" + replyName + ">";
			}
		} catch (Exception e) {
			status = 500;
			reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>";
		}
		StandInHttp.send(exchange, status, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>", "text/xml; charset=utf-8");
	}

	private String answer(String name, Element request) throws IOException {
		if ("RegisterWebUserRequest".equals(name)) {
			String account = required(request, "AccountNumber");
			required(first(request, "BillingAddress"), "PostalCode");
			String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			String password = UUID.randomUUID().toString().replace("-", "").substring(0, 25);
			users.put(key, new String[] { password, account });
			return "<UserCredential><Key>" + key + "</Key><Password>" + password + "</Password></UserCredential>";
		}
		Element userCredential = first(request, "UserCredential");
		String key = required(userCredential, "Key");
		String[] user = users.get(key);
		if (user == null || !user[0].equals(required(userCredential, "Password")) || !user[1].equals(required(request, "AccountNumber")))
			throw new IllegalArgumentException("Authentication Failed: unknown user key, password or account number.");
		if ("SubscriptionRequest".equals(name)) {
			String meter = String.valueOf(100000000L + meters.size() + 1);
			meters.put(meter, key);
			return "<MeterNumber>" + meter + "</MeterNumber>";
		}
		if (!key.equals(meters.get(required(request, "MeterNumber"))))
			throw new IllegalArgumentException("Invalid meter number.");
		if ("VersionCaptureRequest".equals(name) || "GroundCloseRequest".equals(name) || "SmartPostCloseRequest".equals(name))
			return "";
		if ("ValidateShipmentRequest".equals(name) || "ProcessShipmentRequest".equals(name)) {
			Element shipper = first(request, "Shipper");
			Element recipient = first(request, "Recipient");
			String service = required(request, "ServiceType");
			String weight = required(first(request, "Weight"), "Value");
			String[] lines = { service.replace('_', ' ') + "   " + weight + " LB", "FROM: " + text(shipper, "FirstName") + " " + text(shipper, "LastName"),
					required(shipper, "City") + " " + text(shipper, "StateOrProvinceCode") + " " + required(shipper, "PostalCode"),
					"TO: " + text(recipient, "FirstName") + " " + required(recipient, "LastName"), required(recipient, "StreetLines"),
					required(recipient, "City") + " " + text(recipient, "StateOrProvinceCode") + " " + required(recipient, "PostalCode") };
			if ("ValidateShipmentRequest".equals(name))
				return "";
			String tracking = String.format("7%011d", serial.incrementAndGet() % 100000000000L);
			shipments.put(tracking, user[1]);
			return "<CompletedShipmentDetail><ServiceTypeDescription>" + service + "</ServiceTypeDescription><CompletedPackageDetails>"
					+ "<SequenceNumber>1</SequenceNumber><TrackingIds><TrackingIdType>FEDEX</TrackingIdType><TrackingNumber>" + tracking
					+ "</TrackingNumber></TrackingIds><Label><Type>OUTBOUND_LABEL</Type><ImageType>PNG</ImageType><Parts><DocumentPartSequenceNumber>1"
					+ "</DocumentPartSequenceNumber><Image>" + label(lines, tracking) + "</Image></Parts></Label></CompletedPackageDetails>"
					+ "</CompletedShipmentDetail>";
		}
		if ("DeleteShipmentRequest".equals(name)) {
			String tracking = required(request, "TrackingNumber");
			if (!user[1].equals(shipments.get(tracking)))
				throw new IllegalArgumentException("No shipment " + tracking + " of this account to delete.");
			shipments.remove(tracking);
			return "";
		}
		throw new IllegalStateException("Request " + name + " is not served.");
	}

	private static String label(String[] lines, String tracking) throws IOException {
		// The label is a plain 800 by 1200 black-and-white PNG of text lines and the tracking
		// number, with no barcode, unlike a FedEx label.
		BufferedImage image = new BufferedImage(800, 1200, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 1200);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 40, 80 + i * 60);
		g.drawString("TRK# " + tracking, 40, 900);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/** The request element in the SOAP body. */
	private static Element body(InputStream in) throws Exception {
		byte[] bytes = IOUtils.toByteArray(in);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = first(factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement(), "Body");
		for (int i = 0; i < body.getChildNodes().getLength(); i++)
			if (body.getChildNodes().item(i) instanceof Element)
				return (Element) body.getChildNodes().item(i);
		throw new IllegalStateException("No request in the SOAP body.");
	}

	private static Element first(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0)
			throw new IllegalArgumentException(name + " is required.");
		return (Element) nodes.item(0);
	}

	private static String required(Element parent, String name) {
		String value = text(parent, name);
		if (value.isEmpty())
			throw new IllegalArgumentException(name + " is required.");
		return value;
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
