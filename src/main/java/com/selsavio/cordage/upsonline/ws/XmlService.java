package com.selsavio.cordage.upsonline.ws;

import com.selsavio.cordage.upsonline.UPSException;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Posts requests to the UPS XML services. The address is read from the system property "ups.url"
 * ("ups.test.url" for the test environment).
 */
public class XmlService {
	private static final Logger trace = Logger.getLogger("trace");

	public static final String PRODUCTION_URL = "https://onlinetools.ups.com/ups.app/xml";
	public static final String TEST_URL = "https://wwwcie.ups.com/ups.app/xml";
	private static final int TIMEOUT = 60000;

	@NotNull
	private final String url;

	public XmlService(boolean testEnvironment) {
		// A system property, if set, replaces the built-in address for that environment.
		url = testEnvironment ? System.getProperty("ups.test.url", TEST_URL) : System.getProperty("ups.url", PRODUCTION_URL);
	}

	/**
	 * Posts the request to a service and returns the reply's root element.
	 *
	 * @param request the XML documents of the request, one after the other
	 * @throws UPSException when UPS can't be reached or replies with an error
	 */
	@NotNull
	public Element post(@NotNull String service, @NotNull String request) throws UPSException {
		byte[] replyBytes;
		try {
			// Joins with exactly one slash: ".../xml" and ".../xml/" with "Void" both give
			// ".../xml/Void".
			String target = url.endsWith("/") ? url + service : url + "/" + service;
			trace.info("UPS request to " + target);
			HttpURLConnection connection = HttpRequest.openPost(target, "application/x-www-form-urlencoded", null, request);
			int status = connection.getResponseCode();
			// For a status of 400 or more, getInputStream would throw, so the error stream is
			// read; it can be null, which gets its own error.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new UPSException("UPS replied with HTTP status " + status + ".", (String) null);
			replyBytes = CoreUtil.readBytesFromStream(in);
		} catch (IOException e) {
			throw new UPSException("Could not connect to UPS: " + e.getMessage(), e);
		}
		Document document;
		try {
			// Catches parser setup errors as well as unreadable XML and reports both the same way.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(replyBytes));
		} catch (Exception e) {
			throw new UPSException("UPS sent a reply that can't be read.", e);
		}
		Element root = document.getDocumentElement();
		// Success is a ResponseStatusCode of "1"; any other value, or none, raises the description
		// and code of the first Error element.
		if (!"1".equals(text(root, "ResponseStatusCode"))) {
			Element error = first(root, "Error");
			String description = error != null ? text(error, "ErrorDescription") : null;
			throw new UPSException(description != null ? description : "UPS reported an error.",
					error != null ? text(error, "ErrorCode") : null);
		}
		return root;
	}

	/** @return the first descendant of the given name, null if there is none */
	@Nullable
	public static Element first(@NotNull Element parent, @NotNull String name) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	/** @return the text of the first descendant of the given name, null if there is none */
	@Nullable
	public static String text(@NotNull Element parent, @NotNull String name) {
		Element e = first(parent, name);
		// The text is trimmed, so whitespace around values in the reply is dropped.
		return e != null ? e.getTextContent().trim() : null;
	}

	/**
	 * Builds the XML of a request.
	 */
	public static class Xml {
		@NotNull
		private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>");

		@NotNull
		public Xml open(@NotNull String name) {
			xml.append('<').append(name).append('>');
			return this;
		}

		@NotNull
		public Xml close(@NotNull String name) {
			xml.append("</").append(name).append('>');
			return this;
		}

		/** Adds an element with text; an empty or null value gives no element. */
		@NotNull
		public Xml element(@NotNull String name, @Nullable String value) {
			// This lets callers pass optional fields as null or "" without checks; the element is
			// then left out.
			if (value == null || value.isEmpty())
				return this;
			open(name);
			// Only the text is escaped; names go in as given. Quotes stay, since nothing is
			// written into attributes.
			for (char c : value.toCharArray()) {
				switch (c) {
					case '<': xml.append("&lt;"); break;
					case '>': xml.append("&gt;"); break;
					case '&': xml.append("&amp;"); break;
					default: xml.append(c);
				}
			}
			return close(name);
		}

		/** Adds an element without content. */
		@NotNull
		public Xml empty(@NotNull String name) {
			xml.append('<').append(name).append("/>");
			return this;
		}

		@Override
		public String toString() {
			return xml.toString();
		}
	}
}
