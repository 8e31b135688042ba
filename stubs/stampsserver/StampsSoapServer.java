package stampsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stand-in for the Stamps.com SOAP web service (SWS/IM), on 127.0.0.1 at the port given. It
 * takes no payment: an account's postage is 0.00, a postage purchase (PurchasePostage) is answered
 * "Rejected" as unpaid, and so an indicium (CreateIndicium) is refused for want of postage once its
 * request is checked. GetRates rates a package by its weight; GetAccountInfo answers with the account's meter number, postage and control
 * total; CancelIndicium, CreateScanForm and TrackShipment find no label of the account, since none
 * was made. Requests without an integration id, user name and password, and other operations, get a
 * SOAP fault.
 * <p>
 * Usage: {@code java -cp target/classes stampsserver.StampsSoapServer PORT}, then start the program
 * with {@code -Dstamps.url=http://127.0.0.1:PORT/swsim/swsimv50.asmx -Dstamps.integrationId=ANY}.
 */
public class StampsSoapServer {

	/** The meter numbers given, by user name. */
	private final Map<String, String> meters = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stamps.com stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/swsim/swsimv50.asmx");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final StampsSoapServer handler = new StampsSoapServer();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handler.handle(exchange);
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			Element body = (Element) parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
			Element request = null;
			for (int i = 0; i < body.getChildNodes().getLength(); i++)
				if (body.getChildNodes().item(i) instanceof Element)
					request = (Element) body.getChildNodes().item(i);
			String operation = request.getLocalName();
			String user = text(request, "Username");
			if (text(request, "IntegrationID").isEmpty() || user.isEmpty() || text(request, "Password").isEmpty())
				throw new IllegalArgumentException("Invalid credentials: integration id, user name and password are required.");
			String content;
			if ("GetAccountInfo".equals(operation))
				content = "<AccountInfo><MeterNumber>" + meter(user) + "</MeterNumber><PostageBalance><AvailablePostage>0.00</AvailablePostage>"
						+ "<ControlTotal>0.00</ControlTotal></PostageBalance></AccountInfo>";
			else if ("PurchasePostage".equals(operation))
				content = "<PurchaseStatus>Rejected</PurchaseStatus><RejectionReason>The purchase of $" + required(request, "PurchaseAmount")
						+ " was not paid: this service takes no payment.</RejectionReason><PostageBalance><AvailablePostage>0.00</AvailablePostage>"
						+ "<ControlTotal>" + required(request, "ControlTotal") + "</ControlTotal></PostageBalance>";
			else if ("GetRates".equals(operation))
				content = "<Rates><Rate><FromZIPCode>" + required(request, "FromZIPCode") + "</FromZIPCode><ToZIPCode>" + required(request, "ToZIPCode")
						+ "</ToZIPCode><ServiceType>" + required(request, "ServiceType") + "</ServiceType><WeightOz>" + required(request, "WeightOz")
						+ "</WeightOz><Amount>" + new BigDecimal("3.50").add(new BigDecimal("0.25").multiply(new BigDecimal(text(request, "WeightOz"))
								.setScale(0, RoundingMode.UP))) + "</Amount></Rate></Rates>";
			else if ("CreateIndicium".equals(operation)) {
				for (String name : new String[] { "IntegratorTxID", "ServiceType", "WeightOz", "FullName", "City", "ZIPCode" })
					required(request, name);
				throw new IllegalArgumentException("Insufficient postage: the balance of $0.00 does not cover the label.");
			} else if ("CancelIndicium".equals(operation) || "CreateScanForm".equals(operation) || "TrackShipment".equals(operation))
				throw new IllegalArgumentException("No label of " + user + " has the given transaction id or tracking number.");
			else
				throw new IllegalArgumentException("Operation " + operation + " is not served.");
			reply = "<" + operation + "Response xmlns=\"http://stamps.com/xml/namespace/2015/12/swsim/swsimv50\">" + content + "</" + operation + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String meter(String user) {
		String meter = meters.get(user);
		if (meter == null) {
			meter = String.valueOf(3000000 + meters.size() + 1);
			meters.put(user, meter);
		}
		return meter;
	}

	private static Element parse(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes.toByteArray())).getDocumentElement();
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
