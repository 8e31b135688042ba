package stampsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInHttp;

/**
 * A stand-in for the Stamps.com SOAP web service (SWS/IM), on 127.0.0.1 at the port given. It
 * takes no payment: an account's postage is 0.00, a postage purchase (PurchasePostage) is answered
 * "Rejected" as unpaid, and so an indicium (CreateIndicium) is refused for want of postage once its
 * request is checked. GetRates rates a package by its weight; GetAccountInfo answers with the account's meter number, postage and control
 * total; CleanseAddress writes an address in capitals and matches a US address with a known state
 * code and a 5 or 9 digit ZIP code; CancelIndicium, CreateScanForm and TrackShipment find no label of the account, since none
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
		return StandInHttp.start(port, "/", new StampsSoapServer()::handle);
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
			// Any non-empty values pass, unlike Stamps.com, which rejects credentials that don't
			// match an account.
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
			} else if ("CleanseAddress".equals(operation))
				content = cleanse((Element) request.getElementsByTagNameNS("*", "Address").item(0));
			else if ("CancelIndicium".equals(operation) || "CreateScanForm".equals(operation) || "TrackShipment".equals(operation))
				throw new IllegalArgumentException("No label of " + user + " has the given transaction id or tracking number.");
			else
				throw new IllegalArgumentException("Operation " + operation + " is not served.");
			reply = "<" + operation + "Response xmlns=\"http://stamps.com/xml/namespace/2015/12/swsim/swsimv50\">" + content + "</" + operation + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		StandInHttp.send(exchange, status, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ reply + "</soap:Body></soap:Envelope>", "text/xml; charset=utf-8");
	}

	/**
	 * Writes the address in capitals with single spaces and the ZIP code as 12345 or 12345-6789.
	 * A US address (no country, or US) matches when it has a street, a city, a known state code
	 * and a 5 or 9 digit ZIP code; addresses abroad aren't matched.
	 */
	private static String cleanse(Element address) {
		if (address == null)
			throw new IllegalArgumentException("Address is required.");
		StringBuilder out = new StringBuilder("<Address>");
		for (String name : new String[] { "FullName", "Company", "Address1", "Address2", "City", "State", "ZIPCode", "Country" }) {
			String value = text(address, name).replaceAll("\\s+", " ").toUpperCase(Locale.US);
			if ("ZIPCode".equals(name) && value.replaceAll("[ -]", "").matches("\\d{9}"))
				value = value.replaceAll("[ -]", "").substring(0, 5) + "-" + value.replaceAll("[ -]", "").substring(5);
			if (!value.isEmpty())
				out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
		out.append("</Address>");
		String country = text(address, "Country").toUpperCase(Locale.US);
		boolean us = country.isEmpty() || country.equals("US") || country.equals("USA") || country.equals("UNITED STATES");
		// City, state and ZIP are not checked against each other or address data, unlike
		// Stamps.com, which verifies them against USPS data.
		boolean cityStateZip = us && !text(address, "City").isEmpty()
				&& STATES.contains(text(address, "State").toUpperCase(Locale.US))
				&& text(address, "ZIPCode").matches("\\d{5}([ -]?\\d{4})?");
		boolean match = cityStateZip && !text(address, "Address1").isEmpty();
		return out + "<AddressMatch>" + match + "</AddressMatch><CityStateZipOK>" + cityStateZip + "</CityStateZipOK>";
	}

	private static final Set<String> STATES = new HashSet<String>(Arrays.asList("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE",
			"DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE",
			"NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA",
			"WV", "WI", "WY", "AS", "GU", "MP", "PR", "VI", "FM", "MH", "PW", "AA", "AE", "AP"));

	private String meter(String user) {
		String meter = meters.get(user);
		if (meter == null) {
			meter = String.valueOf(3000000 + meters.size() + 1);
			meters.put(user, meter);
		}
		return meter;
	}

	private static Element parse(InputStream in) throws Exception {
		byte[] bytes = IOUtils.toByteArray(in);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes)).getDocumentElement();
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
