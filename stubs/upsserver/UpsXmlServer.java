/*
 * Answers UPS XML tool requests over HTTP and keeps all its data in memory maps. handle runs parse
 * to split the posted body into XML documents, then passes them to the method for the URL's last
 * path segment. Those methods read fields with required and text. License numbers gate Register,
 * registered users gate the shipping calls, ShipConfirm digests feed ShipAccept, and accepted
 * tracking numbers feed Void.
 */
package upsserver;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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
 * A stand-in for the UPS XML online tools (ups.app/xml), on 127.0.0.1 at the port given. It serves
 * what the program calls: License (the access license agreement text, then an access license
 * number for an accepted agreement), Register (a user id and password for a shipper number),
 * ShipConfirm and ShipAccept (a shipment of a registered user: its id, tracking number and a GIF
 * label with the addresses, service and weight) and Void (a shipment made here and not yet
 * voided). Requests with an unknown access license, user or password, missing parts or unknown
 * shipments get a UPS error reply.
 * <p>
 * Usage: {@code java -cp target/classes upsserver.UpsXmlServer PORT}, then start the program with
 * {@code -Dups.url=http://127.0.0.1:PORT/ups.app/xml -Dups.developerLicenseNumber=ANY}.
 */
public class UpsXmlServer {

	private static final String LICENSE_TEXT = "UPS ACCESS LICENSE AGREEMENT. The stand-in server's terms: labels it makes are not UPS shipments.";

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis() % 10000000L);
	private final Map<String, Boolean> licenses = new ConcurrentHashMap<String, Boolean>();
	/** Registered users by "license/user id/password": their shipper number. */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** Confirmed shipments by digest: the request's shipper number, service, weight and label lines. */
	private final Map<String, String[]> confirmed = new ConcurrentHashMap<String, String[]>();
	/** Accepted shipments by id: whether they are voided. */
	private final Map<String, Boolean> shipments = new ConcurrentHashMap<String, Boolean>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("UPS XML stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ups.app/xml");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return StandInHttp.start(port, "/", new UpsXmlServer()::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String service = path.substring(path.lastIndexOf('/') + 1);
		String reply;
		try {
			List<Element> documents = parse(exchange.getRequestBody());
			Element request = documents.get(documents.size() - 1);
			Element access = documents.size() > 1 ? documents.get(0) : null;
			String root = request.getTagName();
			if ("License".equals(service) && "AccessLicenseAgreementRequest".equals(root))
				reply = response(root.replace("Request", "Response"), "<AccessLicenseText>" + LICENSE_TEXT + "</AccessLicenseText>");
			else if ("License".equals(service) && "AccessLicenseRequest".equals(root))
				reply = license(request);
			else if ("Register".equals(service) && access != null)
				reply = register(access, request);
			else if ("ShipConfirm".equals(service) && access != null)
				reply = confirm(user(access), request);
			else if ("ShipAccept".equals(service) && access != null)
				reply = accept(user(access), request);
			else if ("Void".equals(service) && access != null)
				reply = voidShipment(user(access), request);
			else
				throw new IllegalArgumentException("The request is not one of the service " + service + ".");
		} catch (Exception e) {
			// Every failure gets this one reply, with error code 10002 and HTTP 200, unlike UPS,
			// whose error codes differ with the fault.
			reply = "<Response><ResponseStatusCode>0</ResponseStatusCode><Error><ErrorSeverity>Hard</ErrorSeverity><ErrorCode>10002</ErrorCode><ErrorDescription>"
					+ escape(String.valueOf(e.getMessage())) + "</ErrorDescription></Error></Response>";
		}
		StandInHttp.send(exchange, 200, "<?xml version=\"1.0\"?>" + reply, "application/xml");
	}

	private String license(Element request) {
		if (!LICENSE_TEXT.equals(required(request, "AccessLicenseText")))
			throw new IllegalArgumentException("The license text is not the one UPS gave.");
		required(request, "CompanyName");
		// Any company gets a number, and the request's developer license number is never read,
		// unlike UPS, which needs a valid one.
		String number = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
		licenses.put(number, Boolean.TRUE);
		return response("AccessLicenseResponse", "<AccessLicenseNumber>" + number + "</AccessLicenseNumber>");
	}

	private String register(Element access, Element request) {
		if (!licenses.containsKey(required(access, "AccessLicenseNumber")))
			throw new IllegalArgumentException("Invalid Access License number.");
		String shipper = required(request, "ShipperNumber");
		users.put(required(access, "AccessLicenseNumber") + "/" + required(request, "UserId") + "/" + required(request, "Password"), shipper);
		boolean invoice = request.getElementsByTagName("InvoiceInfo").getLength() > 0;
		return response("RegistrationResponse", "<ShipperAccountStatus><Code>" + (invoice ? "010" : "011") + "</Code><Description>"
				+ (invoice ? "The account is registered and verified." : "The account is registered.") + "</Description></ShipperAccountStatus>");
	}

	private String user(Element access) {
		String shipper = users.get(text(access, "AccessLicenseNumber") + "/" + text(access, "UserId") + "/" + text(access, "Password"));
		if (shipper == null)
			throw new IllegalArgumentException("Invalid Access License number, user id or password.");
		return shipper;
	}

	private String confirm(String shipper, Element request) {
		Element shipperParty = (Element) request.getElementsByTagName("Shipper").item(0);
		Element shipTo = (Element) request.getElementsByTagName("ShipTo").item(0);
		if (shipperParty == null || shipTo == null)
			throw new IllegalArgumentException("Missing Shipper or ShipTo.");
		if (!shipper.equals(required(shipperParty, "ShipperNumber")))
			throw new IllegalArgumentException("The shipper number is not the registered user's.");
		Element service = (Element) request.getElementsByTagName("Service").item(0);
		String serviceCode = service != null ? required(service, "Code") : "";
		if (serviceCode.isEmpty())
			throw new IllegalArgumentException("Missing service code.");
		String weight = required(request, "Weight");
		String digest = UUID.randomUUID().toString();
		confirmed.put(digest, new String[] { shipper, serviceCode, weight, "FROM: " + text(shipperParty, "Name"),
				required(shipperParty, "City") + " " + text(shipperParty, "StateProvinceCode") + " " + text(shipperParty, "PostalCode"),
				"SHIP TO: " + required(shipTo, "CompanyName"), required(shipTo, "AddressLine1"),
				required(shipTo, "City") + " " + text(shipTo, "StateProvinceCode") + " " + required(shipTo, "PostalCode") });
		return response("ShipmentConfirmResponse", "<ShipmentDigest>" + digest + "</ShipmentDigest>");
	}

	private String accept(String shipper, Element request) throws IOException {
		String[] shipment = confirmed.remove(required(request, "ShipmentDigest"));
		if (shipment == null || !shipment[0].equals(shipper))
			throw new IllegalArgumentException("Unknown shipment digest.");
		// The last eight digits are a running serial with no check digit, unlike a UPS 1Z number,
		// whose last digit is a check digit; the service part is whatever code the request gave.
		String tracking = String.format("1Z%s%s%08d", shipment[0], shipment[1], serial.incrementAndGet());
		// The label carries text only, with no barcode, unlike a UPS label.
		BufferedImage image = new BufferedImage(800, 1200, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 1200);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		g.drawString("UPS SERVICE " + shipment[1] + "   " + shipment[2] + " LBS", 40, 80);
		for (int i = 3; i < shipment.length; i++)
			g.drawString(shipment[i], 40, 80 + (i - 2) * 60);
		g.drawString("TRACKING #: " + tracking, 40, 900);
		g.dispose();
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", gif);
		shipments.put(tracking, Boolean.FALSE);
		return response("ShipmentAcceptResponse", "<ShipmentResults><ShipmentIdentificationNumber>" + tracking
				+ "</ShipmentIdentificationNumber><PackageResults><TrackingNumber>" + tracking + "</TrackingNumber><LabelImage>"
				+ "<LabelImageFormat><Code>GIF</Code></LabelImageFormat><GraphicImage>" + Base64.getEncoder().encodeToString(gif.toByteArray())
				+ "</GraphicImage></LabelImage></PackageResults></ShipmentResults>");
	}

	private String voidShipment(String shipper, Element request) {
		String id = required(request, "ShipmentIdentificationNumber");
		if (!Boolean.FALSE.equals(shipments.get(id)) || !id.startsWith("1Z" + shipper))
			throw new IllegalArgumentException("No shipment " + id + " to void.");
		shipments.put(id, Boolean.TRUE);
		return response("VoidShipmentResponse", "<Status><StatusType><Code>1</Code><Description>Success</Description></StatusType></Status>");
	}

	private static String response(String root, String content) {
		return "<" + root + "><Response><ResponseStatusCode>1</ResponseStatusCode><ResponseStatusDescription>Success</ResponseStatusDescription></Response>"
				+ content + "</" + root + ">";
	}

	/** The XML documents of the request, one after the other. */
	private static List<Element> parse(InputStream in) throws Exception {
		byte[] bytes = IOUtils.toByteArray(in);
		List<Element> documents = new ArrayList<Element>();
		for (String part : new String(bytes, StandardCharsets.UTF_8).split("(?=<\\?xml)")) {
			if (part.trim().isEmpty())
				continue;
			documents.add(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(part.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		}
		if (documents.isEmpty())
			throw new IllegalArgumentException("No XML request.");
		return documents;
	}

	private static String required(Element parent, String name) {
		String value = text(parent, name);
		if (value.isEmpty())
			throw new IllegalArgumentException("Missing " + name + ".");
		return value;
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
