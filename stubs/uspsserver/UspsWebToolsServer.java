/*
 * Serves USPS Web Tools label and tracking calls, read from the API and XML query parameters. It
 * keeps each label's destination in memory so that TrackV2 can report on it.
 */
package uspsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInHttp;

/**
 * A stand-in for the USPS Web Tools server (ShippingAPI.dll), on 127.0.0.1 at the port given. It
 * serves the two APIs the program calls: DeliveryConfirmationV4, which makes a label without
 * postage (a TIFF image with the addresses, service and weight, and a new tracking number), and
 * TrackV2, which tells the state of the labels it made. Requests without a USERID, with a
 * missing address part or of another API get a USPS error reply.
 * <p>
 * Usage: {@code java -cp target/classes uspsserver.UspsWebToolsServer PORT}, then start the
 * program with {@code -Dusps.url=http://127.0.0.1:PORT/ShippingAPI.dll -Dusps.userId=ANY}.
 */
public class UspsWebToolsServer {

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis() % 1000000000L * 1000);
	/** The labels made, by tracking number: what each was made for. */
	private final Map<String, String> labels = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("USPS Web Tools stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ShippingAPI.dll");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return StandInHttp.start(port, "/", new UspsWebToolsServer()::handle);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> query = StandInHttp.parse(exchange.getRequestURI().getRawQuery());
			String api = query.get("API"), xml = query.get("XML");
			if (xml == null)
				throw new IllegalArgumentException("No XML request.");
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			// Any non-empty USERID is accepted, unlike USPS, which refuses unknown user ids.
			if (request.getAttribute("USERID").isEmpty())
				throw new IllegalArgumentException("Authorization failure: no USERID.");
			if ("DeliveryConfirmationV4".equals(api))
				reply = label(request);
			else if ("TrackV2".equals(api))
				reply = track(request);
			else
				throw new IllegalArgumentException("API " + api + " is not served.");
		} catch (Exception e) {
			reply = "<Error><Number>-2147219401</Number><Source>UspsWebToolsServer</Source><Description>" + escape(String.valueOf(e.getMessage()))
					+ "</Description></Error>";
		}
		StandInHttp.send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply, "text/xml; charset=UTF-8");
	}

	private String label(Element request) throws IOException {
		String[] lines = { "USPS " + required(request, "ServiceType").toUpperCase() + "  " + required(request, "WeightInOunces") + " oz",
				"FROM: " + text(request, "FromName"), text(request, "FromAddress2") + " " + text(request, "FromAddress1"),
				required(request, "FromCity") + ", " + text(request, "FromState") + " " + required(request, "FromZip5"),
				"SHIP TO: " + required(request, "ToName"), text(request, "ToFirm"), required(request, "ToAddress2") + " " + text(request, "ToAddress1"),
				required(request, "ToCity") + ", " + text(request, "ToState") + " " + required(request, "ToZip5"), "NO POSTAGE" };
		// The number is 9405 and a zero-padded serial with no check digit, unlike USPS tracking
		// numbers, whose last digit is one.
		String tracking = String.format("9405%018d", serial.incrementAndGet());
		BufferedImage image = new BufferedImage(800, 1200, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 1200);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		int y = 80;
		for (String line : lines) {
			g.drawString(line.trim(), 40, y);
			y += 60;
		}
		g.drawString("USPS DELIVERY CONFIRMATION", 40, 900);
		g.drawString(tracking, 40, 960);
		g.dispose();
		ByteArrayOutputStream tif = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "tif", tif))
			throw new IOException("No TIFF writer.");
		labels.put(tracking, text(request, "ToCity") + ", " + text(request, "ToState"));
		return "<DeliveryConfirmationV4.0Response><DeliveryConfirmationNumber>" + tracking + "</DeliveryConfirmationNumber>"
				+ "<DeliveryConfirmationLabel>" + Base64.getEncoder().encodeToString(tif.toByteArray()) + "</DeliveryConfirmationLabel>"
				+ "<ToZip5>" + escape(text(request, "ToZip5")) + "</ToZip5></DeliveryConfirmationV4.0Response>";
	}

	private String track(Element request) {
		StringBuilder reply = new StringBuilder("<TrackResponse>");
		NodeList ids = request.getElementsByTagName("TrackID");
		for (int i = 0; i < ids.getLength(); i++) {
			String id = ((Element) ids.item(i)).getAttribute("ID");
			String to = labels.get(id);
			reply.append("<TrackInfo ID=\"").append(escape(id)).append("\">");
			if (to == null)
				reply.append("<Error><Number>-2147219302</Number><Description>The Postal Service could not locate the tracking information for your request.</Description></Error>");
			else
				reply.append("<TrackSummary>Shipping Label Created, USPS Awaiting Item</TrackSummary><TrackDetail>Label made for delivery to ")
						.append(escape(to)).append("</TrackDetail>");
			reply.append("</TrackInfo>");
		}
		return reply.append("</TrackResponse>").toString();
	}

	private static String required(Element request, String name) {
		String value = text(request, name);
		if (value.isEmpty())
			throw new IllegalArgumentException(name + " is required.");
		return value;
	}

	private static String text(Element request, String name) {
		NodeList nodes = request.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
