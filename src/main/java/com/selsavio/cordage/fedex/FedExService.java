/*
 * Builds FedEx SOAP requests as XML text and posts them over HTTP, turning each reply into values
 * or a FedExException. Every public operation follows the same path: start a new Xml builder,
 * write the credential, client and version blocks, add its own elements, then pass the body to
 * call(). call() wraps the body in a SOAP envelope, posts it to the base URL plus a service path,
 * parses the reply and rejects faults and error severities. The caller then reads what it needs
 * with first() and text(). The only instance state is the url, fixed at construction, and each
 * request uses its own Xml, so one instance can serve several requests.
 */
package com.selsavio.cordage.fedex;

import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.orders.OrderAddress;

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
 * Client of the FedEx SOAP web services. The address is read from the system property "fedex.url"
 * ("fedex.test.url" for the test environment); the credentials of the integrator, which
 * registration needs, from "fedex.parentKey" and "fedex.parentPassword".
 */
public class FedExService {
	/**
	 * Only the request name and target are logged here, not the body, which holds the credentials.
	 */
	private static final Logger trace = Logger.getLogger("trace");

	public static final String PRODUCTION_URL = "https://ws.fedex.com:443/web-services";
	public static final String TEST_URL = "https://wsbeta.fedex.com:443/web-services";

	private static final String REGISTRATION_NS = "http://fedex.com/ws/registration/v6";
	private static final String CLOSE_NS = "http://fedex.com/ws/close/v5";
	private static final String UPLOAD_NS = "http://fedex.com/ws/uploaddocument/v8";
	private static final String SHIP_NS = "http://fedex.com/ws/ship/v17";
	private static final int TIMEOUT = 60000;

	@NotNull
	private final String url;

	public FedExService(boolean testEnvironment) {
		// The test flag decides which system property is read, and a set property overrides the
		// built-in address. The url is read once, so later changes to the property do not affect
		// an existing instance.
		url = testEnvironment ? System.getProperty("fedex.test.url", TEST_URL) : System.getProperty("fedex.url", PRODUCTION_URL);
	}

	/**
	 * Registers a web user for the account number and address.
	 *
	 * @return the user's key and password
	 */
	@NotNull
	public String[] registerWebUserCredential(@NotNull String accountNumber, @NotNull OrderAddress address) throws FedExException {
		Xml body = new Xml();
		// Null user credentials write only the parent credential, since the web user has none
		// until this request returns them.
		authentication(body, null, null);
		body.open("ClientDetail").element("AccountNumber", accountNumber).close("ClientDetail");
		version(body, "fcas", "6");
		body.open("BillingAddress");
		addressLines(body, address);
		body.close("BillingAddress");
		body.open("UserContactAndAddress");
		contact(body, address);
		body.open("Address");
		addressLines(body, address);
		body.close("Address");
		body.close("UserContactAndAddress");
		Element reply = call("register", REGISTRATION_NS, "RegisterWebUserRequest", body);
		Element credential = first(reply, "UserCredential");
		if (credential == null)
			throw new FedExException("FedEx sent no user credential.");
		// The array is key first, then password. Either entry is null when its element is missing
		// from the credential.
		return new String[] { text(credential, "Key"), text(credential, "Password") };
	}

	/**
	 * Subscribes the account's user to the web services.
	 *
	 * @return the meter number FedEx gave
	 */
	@NotNull
	public String subscribe(@NotNull String accountNumber, @NotNull String key, @NotNull String password,
	                        @NotNull OrderAddress address) throws FedExException {
		Xml body = new Xml();
		// The key and password here are the pair that registerWebUserCredential returns.
		authentication(body, key, password);
		body.open("ClientDetail").element("AccountNumber", accountNumber).close("ClientDetail");
		version(body, "fcas", "6");
		body.element("CspSolutionId", "120").element("CspType", "CERTIFIED_SOLUTION_PROVIDER");
		body.open("Subscriber").element("AccountNumber", accountNumber);
		contact(body, address);
		body.open("Address");
		addressLines(body, address);
		body.close("Address");
		body.close("Subscriber");
		body.open("AccountShippingAddress");
		addressLines(body, address);
		body.close("AccountShippingAddress");
		Element reply = call("register", REGISTRATION_NS, "SubscriptionRequest", body);
		String meterNumber = text(reply, "MeterNumber");
		// An empty MeterNumber element counts as missing, because text() returns "" for it rather
		// than null.
		if (meterNumber == null || meterNumber.isEmpty())
			throw new FedExException("FedEx sent no meter number.");
		return meterNumber;
	}

	/**
	 * Tells FedEx the version of the program the account's meter uses.
	 */
	public void versionCapture(@NotNull FedExAccount account, @NotNull String originLocationId) throws FedExException {
		Xml body = new Xml();
		// header() sends the account's user credential and meter number, so the account must hold
		// both for this request.
		header(body, account, "fcas", "6");
		body.element("OriginLocationId", originLocationId).element("VendorProductPlatform", "Windows OS");
		call("register", REGISTRATION_NS, "VersionCaptureRequest", body);
	}

	/**
	 * Closes the ground shipments of the day.
	 *
	 * @return the manifest FedEx sent, null if it sent none
	 */
	@Nullable
	public byte[] groundClose(@NotNull FedExAccount account, @NotNull String closeTime) throws FedExException {
		Xml body = new Xml();
		header(body, account, "clos", "5");
		body.element("TimeUpToWhichShipmentsAreToBeClosed", closeTime);
		Element reply = call("close", CLOSE_NS, "GroundCloseRequest", body);
		// decode() gives null for a missing or empty File element, which is why the manifest may
		// be null.
		return decode(text(reply, "File"));
	}

	/**
	 * Closes the SmartPost shipments of the day at the account's hub.
	 */
	public void smartPostClose(@NotNull FedExAccount account, @NotNull String hubId) throws FedExException {
		Xml body = new Xml();
		header(body, account, "clos", "5");
		body.element("HubId", hubId).element("DestinationCountryCode", "US");
		call("close", CLOSE_NS, "SmartPostCloseRequest", body);
	}

	/**
	 * Uploads a trade document for shipments between the given countries.
	 *
	 * @return the id FedEx gave the document
	 */
	@NotNull
	public String uploadDocument(@NotNull FedExAccount account, @NotNull String fileName, @NotNull byte[] content,
	                             @NotNull String originCountryCode, @NotNull String destinationCountryCode) throws FedExException {
		Xml body = new Xml();
		header(body, account, "cdus", "8");
		// The whole file goes inline as Base64 and is always sent as a single commercial invoice
		// with line number 1.
		body.element("OriginCountryCode", originCountryCode)
				.element("DestinationCountryCode", destinationCountryCode)
				.open("Documents")
				.element("LineNumber", "1")
				.element("DocumentType", "COMMERCIAL_INVOICE")
				.element("FileName", fileName)
				.element("DocumentContent", java.util.Base64.getEncoder().encodeToString(content))
				.close("Documents");
		Element reply = call("uploaddocument", UPLOAD_NS, "UploadDocumentsRequest", body);
		String id = text(reply, "DocumentId");
		if (id == null || id.isEmpty())
			throw new FedExException("FedEx sent no document id for " + fileName + ".");
		return id;
	}

	/**
	 * A label FedEx made: its tracking number and its image.
	 */
	public static class Label {
		@NotNull public final String trackingNumber;
		@NotNull public final byte[] image;

		Label(@NotNull String trackingNumber, @NotNull byte[] image) {
			this.trackingNumber = trackingNumber;
			this.image = image;
		}
	}

	/**
	 * Ships one package and returns its label.
	 *
	 * @param packagingType the packaging as FedEx names it, e.g. "YOUR_PACKAGING"
	 * @param weightLbs the weight in pounds
	 */
	@NotNull
	public Label processShipment(@NotNull FedExAccount account, @NotNull FedExShipType type, @NotNull String packagingType,
	                             @NotNull OrderAddress from, @NotNull OrderAddress to, @NotNull String weightLbs,
	                             @NotNull String shipTimestamp) throws FedExException {
		// shipment() also builds the body for validateShipment, so a validation checks exactly
		// what this call would ship.
		Element reply = call("ship", SHIP_NS, "ProcessShipmentRequest",
				shipment(account, type, packagingType, from, to, weightLbs, shipTimestamp));
		Element tracking = first(reply, "TrackingIds");
		String trackingNumber = tracking != null ? text(tracking, "TrackingNumber") : null;
		Element label = first(reply, "Label");
		byte[] image = label != null ? decode(text(label, "Image")) : null;
		// A reply that lacks either the tracking number or a non-empty label image is rejected as
		// a whole.
		if (trackingNumber == null || image == null)
			throw new FedExException("FedEx sent no label.");
		return new Label(trackingNumber, image);
	}

	/**
	 * Has FedEx check the shipment of one package as processShipment would send it, without
	 * shipping it.
	 *
	 * @throws FedExException FedEx found the shipment in error or couldn't be reached
	 */
	public void validateShipment(@NotNull FedExAccount account, @NotNull FedExShipType type, @NotNull String packagingType,
	                             @NotNull OrderAddress from, @NotNull OrderAddress to, @NotNull String weightLbs,
	                             @NotNull String shipTimestamp) throws FedExException {
		call("ship", SHIP_NS, "ValidateShipmentRequest", shipment(account, type, packagingType, from, to, weightLbs, shipTimestamp));
	}

	/**
	 * The body of a shipment request of one package.
	 */
	@NotNull
	private Xml shipment(@NotNull FedExAccount account, @NotNull FedExShipType type, @NotNull String packagingType,
	                     @NotNull OrderAddress from, @NotNull OrderAddress to, @NotNull String weightLbs,
	                     @NotNull String shipTimestamp) {
		Xml body = new Xml();
		header(body, account, "ship", "17");
		body.open("RequestedShipment")
				.element("ShipTimestamp", shipTimestamp)
				.element("DropoffType", "REGULAR_PICKUP")
				.element("ServiceType", type.getServiceType())
				.element("PackagingType", packagingType);
		party(body, "Shipper", from);
		party(body, "Recipient", to);
		// Third-party billing needs both the flag and an account number. For example, with the
		// flag set but no third-party account, the request pays SENDER with the account's own
		// number.
		boolean thirdParty = account.isUseThirdPartyBilling() && account.getThirdPartyAccount() != null;
		body.open("ShippingChargesPayment")
				.element("PaymentType", thirdParty ? "THIRD_PARTY" : "SENDER")
				.open("Payor").open("ResponsibleParty")
				.element("AccountNumber", thirdParty ? account.getThirdPartyAccount() : account.getAccountNumber());
		// Only the third-party payor gets an Address block, and it holds just the country code.
		if (thirdParty)
			body.open("Address").element("CountryCode", countryCode(account.getThirdPartyCountry())).close("Address");
		body.close("ResponsibleParty").close("Payor").close("ShippingChargesPayment");
		if (type == FedExShipType.SMART_POST) {
			SmartPostAncillaryEndorsement endorsement = account.getSmartPostAncillaryEndorsement();
			body.open("SmartPostDetail")
					.element("Indicia", "PARCEL_SELECT")
					.element("AncillaryEndorsement", endorsement != null ? endorsement.name() : null)
					.element("HubId", account.getSmartPostHubId())
					.close("SmartPostDetail");
		}
		body.open("LabelSpecification")
				.element("LabelFormatType", "COMMON2D")
				.element("ImageType", "PNG")
				.element("LabelStockType", "PAPER_4X6");
		MaskedLabelData[] masked = account.getMaskedLabelData();
		// The CustomerSpecifiedDetail block is written only when there is masked data, one
		// MaskedData element per entry.
		if (masked.length > 0) {
			body.open("CustomerSpecifiedDetail");
			for (MaskedLabelData d : masked)
				body.element("MaskedData", d.name());
			body.close("CustomerSpecifiedDetail");
		}
		// LabelSpecification closes only here, after the optional CustomerSpecifiedDetail, so that
		// block nests inside it.
		body.close("LabelSpecification")
				.element("PackageCount", "1")
				.open("RequestedPackageLineItems")
				.element("SequenceNumber", "1")
				.open("Weight").element("Units", "LB").element("Value", weightLbs).close("Weight")
				.close("RequestedPackageLineItems")
				.close("RequestedShipment");
		return body;
	}

	/**
	 * Cancels the shipment of a package.
	 */
	public void deleteShipment(@NotNull FedExAccount account, @NotNull String trackingNumber) throws FedExException {
		Xml body = new Xml();
		header(body, account, "ship", "17");
		body.open("TrackingId").element("TrackingIdType", "FEDEX").element("TrackingNumber", trackingNumber).close("TrackingId")
				.element("DeletionControl", "DELETE_ALL_PACKAGES");
		call("ship", SHIP_NS, "DeleteShipmentRequest", body);
	}

	private void party(@NotNull Xml body, @NotNull String name, @NotNull OrderAddress address) {
		body.open(name);
		contact(body, address);
		body.open("Address");
		addressLines(body, address);
		// Residential is written only when the flag is true. False and unknown both omit it.
		if (address.getResidential().isTrue())
			body.element("Residential", "true");
		body.close("Address");
		body.close(name);
	}

	private void header(@NotNull Xml body, @NotNull FedExAccount account, @NotNull String serviceId, @NotNull String major) {
		// Every request made for an account starts with these three blocks in this order:
		// authentication, client detail, version.
		authentication(body, account.getUsername(), account.getPassword());
		body.open("ClientDetail")
				.element("AccountNumber", account.getAccountNumber())
				.element("MeterNumber", account.getMeterNumber())
				.close("ClientDetail");
		version(body, serviceId, major);
	}

	private void authentication(@NotNull Xml body, @Nullable String key, @Nullable String password) {
		// The parent credentials are read from system properties on every request. When a property
		// is unset, element() leaves that element out.
		body.open("WebAuthenticationDetail")
				.open("ParentCredential")
				.element("Key", System.getProperty("fedex.parentKey"))
				.element("Password", System.getProperty("fedex.parentPassword"))
				.close("ParentCredential");
		// The user credential block appears only when a key is given. A null password then leaves
		// only the Key element.
		if (key != null)
			body.open("UserCredential").element("Key", key).element("Password", password).close("UserCredential");
		body.close("WebAuthenticationDetail");
	}

	private void version(@NotNull Xml body, @NotNull String serviceId, @NotNull String major) {
		body.open("Version").element("ServiceId", serviceId).element("Major", major)
				.element("Intermediate", "0").element("Minor", "0").close("Version");
	}

	private void contact(@NotNull Xml body, @NotNull OrderAddress address) {
		body.open("Contact")
				.open("PersonName")
				.element("FirstName", CoreUtil.trimmedText(address.getNameFirst()))
				.element("LastName", CoreUtil.trimmedText(address.getNameLast()))
				.close("PersonName")
				.element("CompanyName", CoreUtil.trimmedText(address.getCompany()))
				.element("PhoneNumber", CoreUtil.trimmedText(address.getPhone()))
				.element("EMailAddress", CoreUtil.trimmedText(address.getEmail()))
				.close("Contact");
	}

	private void addressLines(@NotNull Xml body, @NotNull OrderAddress address) {
		// Two StreetLines elements are written, and an empty apartment line produces none. The
		// country goes through countryCode().
		body.element("StreetLines", CoreUtil.trimmedText(address.getAddress1()))
				.element("StreetLines", CoreUtil.trimmedText(address.getAddressApt()))
				.element("City", CoreUtil.trimmedText(address.getCity()))
				.element("StateOrProvinceCode", CoreUtil.trimmedText(address.getState()))
				.element("PostalCode", CoreUtil.trimmedText(address.getZip()))
				.element("CountryCode", countryCode(CoreUtil.trimmedText(address.getCountryString())));
	}

	/** @return the ISO code of a country given by name or code, as it is when it isn't known */
	@NotNull
	static String countryCode(@NotNull String country) {
		// When the country is not recognised, the input is returned unchanged; for example,
		// "Atlantis" is sent as "Atlantis".
		ISOCountry c = ISOCountry.guess(country);
		return c != null ? c.getAlpha2Code() : country;
	}

	@Nullable
	private static byte[] decode(@Nullable String base64) {
		// Malformed Base64 makes the JDK decoder throw IllegalArgumentException, which is not a
		// FedExException.
		return base64 == null || base64.isEmpty() ? null : java.util.Base64.getDecoder().decode(base64);
	}

	/**
	 * Sends a request and returns its reply element.
	 *
	 * @throws FedExException when the server can't be reached, or the reply is an error
	 */
	@NotNull
	private Element call(@NotNull String service, @NotNull String namespace, @NotNull String requestName, @NotNull Xml body)
			throws FedExException {
		// The body is inserted as it stands because Xml already escaped its text. The default
		// namespace on the request element applies to every child element.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<" + requestName + " xmlns=\"" + namespace + "\">" + body + "</" + requestName + ">"
				+ "</soapenv:Body></soapenv:Envelope>";
		byte[] replyBytes;
		try {
			String target = url.endsWith("/") ? url + service : url + "/" + service;
			trace.info("FedEx request " + requestName + " to " + target);
			HttpURLConnection connection = HttpRequest.openPost(target, "text/xml; charset=utf-8", "\"\"", request);
			int status = connection.getResponseCode();
			// HttpURLConnection's getInputStream throws for statuses of 400 and above, so the
			// error stream is read there to get the SOAP fault body.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// getErrorStream returns null when the error response has no body, so only the status
			// is reported.
			if (in == null)
				throw new FedExException("FedEx server replied with HTTP status " + status + ".");
			replyBytes = CoreUtil.readBytesFromStream(in);
		} catch (IOException e) {
			throw new FedExException("Could not connect to FedEx: " + e.getMessage(), e);
		}

		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser is namespace aware so that getElementsByTagNameNS("*", name) in first()
			// matches local names under any prefix.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(replyBytes));
		} catch (Exception e) {
			throw new FedExException("FedEx sent a reply that can't be read.", e);
		}
		Element root = document.getDocumentElement();
		// The fault is checked before the severity, anywhere in the document.
		String fault = text(root, "faultstring");
		if (fault != null)
			throw new FedExException(fault);
		String severity = text(root, "HighestSeverity");
		// Only ERROR and FAILURE are rejected, so any other severity, such as WARNING, passes
		// through. The message used is the first Message element in the whole reply.
		if ("ERROR".equals(severity) || "FAILURE".equals(severity)) {
			String message = text(root, "Message");
			throw new FedExException(message != null ? message : "FedEx reported an error.");
		}
		// For example, "GroundCloseRequest" becomes "GroundCloseReply". If no such element exists,
		// the root is returned, and callers' searches still cover the whole reply.
		Element reply = first(root, requestName.replace("Request", "Reply"));
		return reply != null ? reply : root;
	}

	@Nullable
	private static Element first(@NotNull Element parent, @NotNull String name) {
		// The search covers all descendants in document order, not just direct children, and the
		// first match wins. Callers narrow it by passing an inner element, as
		// registerWebUserCredential does with UserCredential.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	@Nullable
	private static String text(@NotNull Element parent, @NotNull String name) {
		Element e = first(parent, name);
		// The text is trimmed, so an empty or whitespace-only element gives "" rather than null.
		return e != null ? e.getTextContent().trim() : null;
	}

	/**
	 * Builds the XML of a request body.
	 */
	private static class Xml {
		/**
		 * The builder appends tags in call order and does not check that open and close calls
		 * match, so each caller must close every element it opens, in reverse order.
		 */
		@NotNull
		private final StringBuilder xml = new StringBuilder();

		@NotNull
		Xml open(@NotNull String name) {
			xml.append('<').append(name).append('>');
			return this;
		}

		@NotNull
		Xml close(@NotNull String name) {
			xml.append("</").append(name).append('>');
			return this;
		}

		/** Adds an element with text; an empty or null value gives no element. */
		@NotNull
		Xml element(@NotNull String name, @Nullable String value) {
			// A required field whose value is null or empty therefore disappears from the request
			// rather than appearing empty.
			if (value == null || value.isEmpty())
				return this;
			open(name);
			// Only <, > and & are escaped. Quotes need no escaping because the builder writes no
			// attributes.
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

		@Override
		public String toString() {
			return xml.toString();
		}
	}
}
