package endiciaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.StandInHttp;

/**
 * A stand-in for the Endicia label server (its XML operations posted as form fields), on
 * 127.0.0.1 at the port given. It takes no payment: every account's postage balance is 0.00, a
 * postage purchase (BuyPostage) is refused as unpaid, and so a postage label (GetPostageLabel) is
 * refused for want of postage once its request is checked. GetAccountStatus answers with the
 * balance; GetRefund and GetSCAN find no label of the account, since none was made. Requests
 * without an account id and pass phrase, or of other operations, are refused.
 * <p>
 * Usage: {@code java -cp target/classes endiciaserver.EndiciaLabelServer PORT}, then start the
 * program with {@code -Dendicia.url=http://127.0.0.1:PORT/LabelService}.
 */
public class EndiciaLabelServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Endicia label server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/LabelService");
	}

	/** Starts the server; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		return StandInHttp.start(port, "/", EndiciaLabelServer::answer);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String operation = path.substring(path.lastIndexOf('/') + 1).replaceAll("XML$", "");
		String reply;
		try {
			Element request = parse(exchange.getRequestBody());
			String root = request.getTagName().replace("Request", "Response");
			Element intermediary = child(request, "CertifiedIntermediary");
			String account = text(intermediary != null ? intermediary : request, "AccountID");
			String passPhrase = text(intermediary != null ? intermediary : request, "PassPhrase");
			if (account.isEmpty() || passPhrase.isEmpty())
				reply = refusal(root, "1001", "The account id and pass phrase are required.");
			else if ("GetAccountStatus".equals(operation))
				reply = "<" + root + "><Status>0</Status><CertifiedIntermediary><AccountID>" + escape(account)
						+ "</AccountID><PostageBalance>0.00</PostageBalance><AscendingBalance>0.00</AscendingBalance>"
						+ "</CertifiedIntermediary></" + root + ">";
			else if ("BuyPostage".equals(operation))
				reply = refusal(root, "12506", "The purchase of $" + new BigDecimal(text(request, "RecreditAmount")).setScale(2)
						+ " was not paid: this label server takes no payment.");
			else if ("GetPostageLabel".equals(operation))
				reply = label(root, request);
			else if ("GetRefund".equals(operation) || "GetSCAN".equals(operation))
				reply = refusal(root, "11207", "No label of account " + account + " has the given tracking numbers.");
			else
				reply = refusal(root, "1002", "Operation " + operation + " is not served.");
		} catch (Exception e) {
			reply = refusal("Response", "1003", "The request can't be read: " + e.getMessage());
		}
		StandInHttp.send(exchange, 200, reply, "text/xml; charset=UTF-8");
	}

	private static String label(String root, Element request) {
		for (String name : new String[] { "MailClass", "WeightOz", "ToName", "ToAddress1", "ToCity", "ToPostalCode", "FromCity", "FromPostalCode" })
			if (text(request, name).isEmpty())
				return refusal(root, "12001", name + " is required.");
		if (new BigDecimal(text(request, "WeightOz")).signum() <= 0)
			return refusal(root, "12002", "The weight must be more than 0 ounces.");
		// Even a complete request is refused, so no label is ever made, unlike Endicia, which
		// makes one when the balance covers it.
		return refusal(root, "12503", "Insufficient postage: the balance of $0.00 does not cover the label.");
	}

	private static String refusal(String root, String status, String message) {
		return "<" + root + "><Status>" + status + "</Status><ErrorMessage>" + escape(message) + "</ErrorMessage></" + root + ">";
	}

	private static Element parse(InputStream in) throws Exception {
		String form = IOUtils.toString(in, StandardCharsets.UTF_8);
		int eq = form.indexOf('=');
		String xml = URLDecoder.decode(form.substring(eq + 1), "UTF-8");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static Element child(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e != null ? e.getTextContent().trim() : "";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
