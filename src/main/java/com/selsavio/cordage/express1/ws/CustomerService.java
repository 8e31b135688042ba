/*
 * Fetches the account id and pass phrase that Express 1 gave to a sign-up by posting a SOAP
 * envelope built by hand and reading the reply as DOM. getCustomerCredentials builds the envelope
 * from the Environment's sign-up id and platform, post sends it and parses whatever body comes
 * back, and text picks values out by local name in any namespace. Transport failures, faults and
 * missing fields all reach the caller as IOException.
 */
package com.selsavio.cordage.express1.ws;

import com.selsavio.cordage.util.CoreUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.datacontract.schemas._2004._07.ExpressOne_Services.CustomerCredentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the Express 1 customer web service (SOAP): it gives the account number and pass phrase
 * of the customer who signed up with the environment's sign-up id.
 */
public class CustomerService {

	public static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * In milliseconds, used for both the connect and the read timeout: up to 60 seconds each.
	 */
	private static final int TIMEOUT = 60000;

	@NotNull
	private final Environment environment;

	public CustomerService(@NotNull Environment environment) {
		this.environment = environment;
	}

	/**
	 * The credentials of the account made by the sign-up.
	 *
	 * @throws IOException the service can't be reached, or it knows no account of the sign-up
	 */
	@NotNull
	public CustomerCredentials getCustomerCredentials() throws IOException {
		// The sign-up id is escaped because it is concatenated into the XML; the platform is one
		// of two fixed words.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><GetCustomerCredentials xmlns=\"" + NAMESPACE + "\">"
				+ "<signupId>" + escape(environment.getSignupId()) + "</signupId>"
				+ "<platform>" + (environment.isEndicia() ? "Endicia" : "Stamps") + "</platform>"
				+ "</GetCustomerCredentials></soap:Body></soap:Envelope>";
		Document reply = post(environment.getServiceUrl(), NAMESPACE + "ICustomerService/GetCustomerCredentials", envelope);
		// post also parses error bodies, so a SOAP fault is reported with the service's own
		// message before any credentials are looked for.
		String fault = text(reply, "faultstring");
		if (fault != null) {
			throw new IOException("The Express 1 customer service answered: " + fault);
		}
		String accountId = text(reply, "AccountID");
		String passPhrase = text(reply, "PassPhrase");
		// An empty pass phrase is accepted but an empty account id is not; text trims, so a blank
		// id counts as empty.
		if (accountId == null || accountId.isEmpty() || passPhrase == null) {
			throw new IOException("The Express 1 customer service gave no credentials.");
		}
		return new CustomerCredentials(accountId, passPhrase);
	}

	@NotNull
	private static Document post(@NotNull String url, @NotNull String soapAction, @NotNull String envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			// Bodies of non-2xx replies are read as well, so that faults can be parsed;
			// getErrorStream gives null when there is no body.
			InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			byte[] bytes = CoreUtil.readBytesFromStream(in);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// Rejects any DOCTYPE in the reply; such a reply fails to parse and becomes the
				// IOException below.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
			} catch (Exception e) {
				throw new IOException("Unreadable reply from the Express 1 customer service (HTTP " + code + ").", e);
			}
		} finally {
			// Runs on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}

	/**
	 * The text of the first element of the given local name, null when there is none.
	 */
	@Nullable
	private static String text(@NotNull Document document, @NotNull String localName) {
		// "*" matches any namespace, so prefixed and default-namespace elements are both found;
		// this relies on the namespace-aware parsing set in post.
		NodeList list = document.getElementsByTagNameNS("*", localName);
		if (list.getLength() == 0) {
			return null;
		}
		return ((Element) list.item(0)).getTextContent().trim();
	}

	@NotNull
	private static String escape(@NotNull String text) {
		// Ampersands are replaced first so the entities added next are not escaped again: "a<b"
		// becomes "a&lt;b", not "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
