package com.selsavio.cordage.stamps.ws;

import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.stamps.StampsException;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.orders.OrderAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the Stamps.com SOAP web service for one set of credentials. The service address is
 * read from the system property "stamps.url" ("stamps.test.url" for the test environment), the
 * integration id from "stamps.integrationId" ("stamps.cubic.integrationId" for cubic pricing).
 */
public class StampsWebservice {
	private static final Logger log = Logger.getLogger(StampsWebservice.class);
	private static final Logger trace = Logger.getLogger("trace");

	public static final String NAMESPACE = "http://stamps.com/xml/namespace/2015/12/swsim/swsimv50";
	public static final String PRODUCTION_URL = "https://swsim.stamps.com/swsim/swsimv50.asmx";
	public static final String TEST_URL = "https://swsim.testing.stamps.com/swsim/swsimv50.asmx";

	private static final int TIMEOUT = 60000;

	@NotNull
	private final String url;
	@Nullable
	private final String integrationId;
	@Nullable
	private final String username;
	@Nullable
	private final String password;

	/**
	 * @param cubic use the integration id for cubic pricing
	 * @param testEnvironment send to the test server instead of the production one
	 */
	public StampsWebservice(boolean cubic, boolean testEnvironment, @Nullable String username, @Nullable String password) {
		// A system property overrides the built-in address, and the test flag picks both the
		// property and the default, so the test flag never falls back to the production address.
		this.url = testEnvironment ? System.getProperty("stamps.test.url", TEST_URL)
				: System.getProperty("stamps.url", PRODUCTION_URL);
		// No default here: with the property unset the id is null, and every call then fails in
		// requireIntegrationId before a request is sent.
		this.integrationId = cubic ? System.getProperty("stamps.cubic.integrationId")
				: System.getProperty("stamps.integrationId");
		this.username = username;
		this.password = password;
	}

	/**
	 * The credentials and security questions of a new account.
	 */
	public static class CredentialsSettings {
		@NotNull public final String username;
		@NotNull public final String password;
		@NotNull public final StampsSignUpOptions.StampsSecurityQuestion question1;
		@NotNull public final String answer1;
		@NotNull public final StampsSignUpOptions.StampsSecurityQuestion question2;
		@NotNull public final String answer2;

		public CredentialsSettings(@NotNull String username, @NotNull String password,
		                           @NotNull StampsSignUpOptions.StampsSecurityQuestion question1, @NotNull String answer1,
		                           @NotNull StampsSignUpOptions.StampsSecurityQuestion question2, @NotNull String answer2) {
			this.username = username;
			this.password = password;
			this.question1 = question1;
			this.answer1 = answer1;
			this.question2 = question2;
			this.answer2 = answer2;
		}
	}

	/**
	 * The credit card a new account pays with.
	 */
	public static class CreditCardSettings {
		@NotNull public final OrderAddress billingAddress;
		@NotNull public final String accountNumber;
		@Nullable public final String cvn;
		@NotNull public final StampsSignUpOptions.StampsCreditCardType cardType;
		@NotNull public final String holderName;
		@NotNull public final String expirationMonth;
		@NotNull public final String expirationYear;

		public CreditCardSettings(@NotNull OrderAddress billingAddress, @NotNull String accountNumber, @Nullable String cvn,
		                          @NotNull StampsSignUpOptions.StampsCreditCardType cardType, @NotNull String holderName,
		                          @NotNull String expirationMonth, @NotNull String expirationYear) {
			this.billingAddress = billingAddress;
			this.accountNumber = accountNumber;
			this.cvn = cvn;
			this.cardType = cardType;
			this.holderName = holderName;
			this.expirationMonth = expirationMonth;
			this.expirationYear = expirationYear;
		}
	}

	/**
	 * The reply to an account registration.
	 */
	public static class RegisterAccountResult {
		public boolean isSuccess;
		@Nullable public String suggestedUsername;
		@Nullable public String promoUrl;
	}

	/**
	 * The values of an account the web service reports.
	 */
	public static class AccountInfo {
		@Nullable public String meterNumber;
		@NotNull public DBMoney availablePostage = DBMoney.of();
		@NotNull public DBMoney controlTotal = DBMoney.of();
	}

	/**
	 * The reply to a postage purchase.
	 */
	public static class PurchaseResult extends ShippingModule.PurchaseResult {
		@NotNull public String status = "";
		@Nullable public String rejectionReason;
		@NotNull public DBMoney availablePostage = DBMoney.of();
	}

	/**
	 * Reads the meter number and balances of the account; both amounts are taken as US dollars.
	 */
	@NotNull
	public AccountInfo getAccountInfo() throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		Element reply = call("GetAccountInfo", m);
		AccountInfo info = new AccountInfo();
		info.meterNumber = text(reply, "MeterNumber");
		info.availablePostage = DBMoney.of(text(reply, "AvailablePostage"), "USD");
		info.controlTotal = DBMoney.of(text(reply, "ControlTotal"), "USD");
		return info;
	}

	/**
	 * Buys postage for the account.
	 *
	 * @param controlTotal the account's control total as last reported, which the service checks
	 */
	@NotNull
	public PurchaseResult purchasePostage(@NotNull DBMoney amount, @NotNull DBMoney controlTotal) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		m.element("PurchaseAmount", amount.getAmountString())
				.element("ControlTotal", controlTotal.getAmountString());
		Element reply = call("PurchasePostage", m);
		PurchaseResult result = new PurchaseResult();
		String status = text(reply, "PurchaseStatus");
		result.status = status != null ? status : "";
		// Both Success and Pending count as successful, compared without case; any other status is
		// a failure, including the empty one used when the reply has no PurchaseStatus.
		result.isSuccessful = "Success".equalsIgnoreCase(result.status) || "Pending".equalsIgnoreCase(result.status);
		result.rejectionReason = text(reply, "RejectionReason");
		result.availablePostage = DBMoney.of(text(reply, "AvailablePostage"), "USD");
		return result;
	}

	/**
	 * Asks for the SCAN forms of the given labels, to be handed in from the given address.
	 *
	 * @param transactionIds the transaction ids of the labels
	 */
	@NotNull
	public ScanForm[] createScanForms(@NotNull String[] transactionIds, @NotNull StampsAddress fromAddress) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		m.open("StampsTxIDs");
		for (String id : transactionIds)
			m.element("guid", id);
		m.close("StampsTxIDs");
		fromAddress.appendTo(m, "FromAddress");
		m.element("ImageType", "Pdf").element("PrintInstructions", "false");
		Element reply = call("CreateScanForm", m);

		// Ids and urls are paired by position, each matched by local name at any depth. If the
		// reply has fewer Url elements than ScanFormId elements, the extra forms get a null url.
		NodeList ids = reply.getElementsByTagNameNS("*", "ScanFormId");
		NodeList urls = reply.getElementsByTagNameNS("*", "Url");
		List<ScanForm> forms = new ArrayList<ScanForm>();
		for (int i = 0; i < ids.getLength(); i++) {
			String formUrl = i < urls.getLength() ? urls.item(i).getTextContent().trim() : null;
			forms.add(new ScanForm(ids.item(i).getTextContent().trim(), formUrl));
		}
		return forms.toArray(new ScanForm[forms.size()]);
	}

	/**
	 * @return the page where the account's payment information is changed, null if the service
	 * couldn't give it
	 */
	@Nullable
	public String getUpdatePaymentInformationLink() {
		// Failures are logged, not thrown, so the caller gets null both when the call fails and
		// when the reply has no URL.
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		m.element("URLType", "AccountSettingsPage");
		try {
			return text(call("GetURL", m), "URL");
		} catch (StampsException e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * What a label is to be rated and bought for.
	 */
	public static class RateRequest {
		@NotNull public String fromZipCode = "";
		@NotNull public String toZipCode = "";
		@NotNull public String toCountry = "";
		@NotNull public String serviceType = "";
		@NotNull public String packageType = "";
		@NotNull public String weightOz = "";
		@NotNull public String shipDate = "";
		@NotNull public final List<String> addOns = new ArrayList<String>();

		/**
		 * The amount is null when asking for a rate and is the rated postage when buying a label;
		 * the same fields describe the package in both cases.
		 */
		void appendTo(@NotNull SoapMessage m, @Nullable String amount) {
			m.open("Rate")
					.element("FromZIPCode", fromZipCode)
					.element("ToZIPCode", toZipCode)
					.element("ToCountry", toCountry)
					.element("Amount", amount)
					.element("ServiceType", serviceType)
					.element("WeightOz", weightOz)
					.element("PackageType", packageType)
					.element("ShipDate", shipDate);
			// The AddOns block is written only when there is at least one add-on, each wrapped in
			// its own AddOnV7 element.
			if (!addOns.isEmpty()) {
				m.open("AddOns");
				for (String addOn : addOns)
					m.open("AddOnV7").element("AddOnType", addOn).close("AddOnV7");
				m.close("AddOns");
			}
			m.close("Rate");
		}
	}

	/**
	 * The customs declaration of a package going abroad or to an APO/FPO address.
	 */
	public static class Customs {
		@NotNull public String contentType = "Other";
		@Nullable public String otherDescription;
		@NotNull public final List<CustomsLine> lines = new ArrayList<CustomsLine>();

		void appendTo(@NotNull SoapMessage m) {
			m.open("Customs")
					.element("ContentType", contentType)
					.element("OtherDescribe", otherDescription)
					.open("CustomsLines");
			for (CustomsLine line : lines)
				m.open("CustomsLine")
						.element("Description", line.description)
						.element("Quantity", line.quantity)
						.element("Value", line.value)
						.element("WeightOz", line.weightOz)
						.element("CountryOfOrigin", line.countryOfOrigin)
						.close("CustomsLine");
			m.close("CustomsLines").close("Customs");
		}
	}

	/**
	 * One kind of goods in a customs declaration.
	 */
	public static class CustomsLine {
		@NotNull public String description = "";
		@NotNull public String quantity = "";
		@NotNull public String value = "";
		@NotNull public String weightOz = "";
		@NotNull public String countryOfOrigin = "";
	}

	/**
	 * A bought label.
	 */
	public static class Indicium {
		@NotNull public String trackingNumber = "";
		@NotNull public String stampsTxId = "";
		@NotNull public String url = "";
	}

	/**
	 * @return the postage of the label the request describes
	 */
	@NotNull
	public String getRateAmount(@NotNull RateRequest rate) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		// No amount is sent, so the service is asked to rate. Only the first Amount in the reply
		// is read, and a missing or empty one becomes an error rather than an empty result.
		rate.appendTo(m, null);
		Element reply = call("GetRates", m);
		String amount = text(reply, "Amount");
		if (amount == null || amount.isEmpty())
			throw new StampsException("Stamps.com has no rate for this package.");
		return amount;
	}

	/**
	 * Buys the label.
	 *
	 * @param integratorTxId an id of the request, unique for the program, with which the service
	 * knows a repeated request
	 * @param amount the postage as rated
	 * @param sampleOnly makes a sample label that isn't paid and can't be mailed
	 * @param imageDpi the resolution of the label image, e.g. "ImageDpi203"
	 * @param customs the customs declaration, null for a package that needs none
	 */
	@NotNull
	public Indicium createIndicium(@NotNull String integratorTxId, @NotNull RateRequest rate, @NotNull String amount,
	                               @NotNull StampsAddress from, @NotNull StampsAddress to, @Nullable Customs customs,
	                               boolean hidePostage, boolean sampleOnly, @NotNull String imageDpi) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		// The same integratorTxId must be sent again when repeating a request, so the service can
		// recognise the repeat.
		m.element("IntegratorTxID", integratorTxId);
		rate.appendTo(m, amount);
		from.appendTo(m, "From");
		to.appendTo(m, "To");
		if (customs != null)
			customs.appendTo(m);
		m.element("SampleOnly", String.valueOf(sampleOnly))
				.element("ImageType", "Png")
				.element("HideFIMS", "false")
				.element("PaperSize", "LabelSize")
				.element("ImageDpi", imageDpi)
				.element("HidePostage", String.valueOf(hidePostage));
		Element reply = call("CreateIndicium", m);
		Indicium indicium = new Indicium();
		String trackingNumber = text(reply, "TrackingNumber");
		String txId = text(reply, "StampsTxID");
		String url = text(reply, "URL");
		// Only the label URL is required. A missing tracking number or transaction id becomes an
		// empty string, so a caller can't rely on those being set.
		if (url == null || url.isEmpty())
			throw new StampsException("Stamps.com sent no label.");
		indicium.trackingNumber = trackingNumber != null ? trackingNumber : "";
		indicium.stampsTxId = txId != null ? txId : "";
		indicium.url = url;
		return indicium;
	}

	/**
	 * Cancels a label, so its postage is refunded.
	 */
	public void cancelIndicium(@NotNull String stampsTxId) throws StampsException {
		// Nothing is read from the reply; the cancel counts as done when the response element
		// arrives without a fault.
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		m.element("StampsTxID", stampsTxId);
		call("CancelIndicium", m);
	}

	/**
	 * The events of one package, newest first.
	 */
	public static class TrackingResult {
		@NotNull public String status = "";
		@NotNull public final List<String> events = new ArrayList<String>();
	}

	/**
	 * Asks for the events of a package.
	 */
	@NotNull
	public TrackingResult trackShipment(@NotNull String trackingNumber) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		m.element("TrackingNumber", trackingNumber);
		Element reply = call("TrackShipment", m);
		TrackingResult result = new TrackingResult();
		// Events are kept in reply order. Each line joins the non-empty parts among timestamp,
		// event, city, state and ZIP with single spaces, e.g. "Delivered", "", "MA" gives
		// "Delivered MA".
		NodeList events = reply.getElementsByTagNameNS("*", "TrackingEvent");
		for (int i = 0; i < events.getLength(); i++) {
			Element event = (Element) events.item(i);
			String description = text(event, "Event");
			// The status comes only from the first event. If that event has no description, the
			// status stays empty even when later events have one.
			if (i == 0 && description != null)
				result.status = description;
			StringBuilder line = new StringBuilder();
			for (String part : new String[] { text(event, "Timestamp"), description, text(event, "City"), text(event, "State"),
					text(event, "Zip") })
				if (part != null && !part.isEmpty())
					line.append(line.length() > 0 ? " " : "").append(part);
			result.events.add(line.toString());
		}
		return result;
	}

	/**
	 * What the web service made of an address.
	 */
	public static class CleanseResult {
		/** whether the service matched the address to a deliverable one */
		public boolean addressMatch;
		/** whether the city, state and ZIP code go together */
		public boolean cityStateZipOk;
		/** the address as the service writes it */
		@NotNull public StampsAddress address = new StampsAddress();
	}

	/**
	 * Checks and standardizes an address.
	 */
	@NotNull
	public CleanseResult cleanseAddress(@NotNull StampsAddress address) throws StampsException {
		SoapMessage m = new SoapMessage();
		appendCredentials(m);
		address.appendTo(m, "Address");
		Element reply = call("CleanseAddress", m);
		CleanseResult result = new CleanseResult();
		// A flag is true only for the text "true" in any case; a missing element reads as false.
		result.addressMatch = "true".equalsIgnoreCase(text(reply, "AddressMatch"));
		result.cityStateZipOk = "true".equalsIgnoreCase(text(reply, "CityStateZipOK"));
		// The first Address element anywhere in the reply is taken as the standardized one. Its
		// missing parts become empty strings, and the defaults stay when there is no Address at
		// all.
		NodeList addresses = reply.getElementsByTagNameNS("*", "Address");
		if (addresses.getLength() > 0) {
			Element a = (Element) addresses.item(0);
			result.address.fullName = orEmpty(text(a, "FullName"));
			result.address.company = orEmpty(text(a, "Company"));
			result.address.address1 = orEmpty(text(a, "Address1"));
			result.address.address2 = orEmpty(text(a, "Address2"));
			result.address.city = orEmpty(text(a, "City"));
			result.address.state = orEmpty(text(a, "State"));
			result.address.zipCode = orEmpty(text(a, "ZIPCode"));
			result.address.country = orEmpty(text(a, "Country"));
		}
		return result;
	}

	@NotNull
	private static String orEmpty(@Nullable String value) {
		return value != null ? value : "";
	}

	/**
	 * Registers a new Stamps.com account.
	 */
	@NotNull
	public RegisterAccountResult registerAccount(@NotNull StampsSignUpOptions.StampsAccountType accountType,
	                                             @NotNull CredentialsSettings credentials,
	                                             @NotNull OrderAddress contactAddress,
	                                             @NotNull CreditCardSettings creditCard,
	                                             @NotNull StampsSignUpOptions.StampsPromoCode promoCode) throws StampsException {
		// Registration sends no Credentials block; the integration id and the new user name
		// identify the request, and a missing id throws before anything is built.
		SoapMessage m = new SoapMessage();
		m.element("IntegrationID", requireIntegrationId())
				.element("UserName", credentials.username)
				.element("Password", credentials.password)
				.element("Codeword1Type", String.valueOf(credentials.question1.getCode()))
				.element("Codeword1", credentials.answer1)
				.element("Codeword2Type", String.valueOf(credentials.question2.getCode()))
				.element("Codeword2", credentials.answer2);
		StampsAddress.fromOrderAddress(contactAddress).appendTo(m, "PhysicalAddress");
		m.element("Email", CoreUtil.trimmedText(contactAddress.getEmail()))
				.element("UsageType", String.valueOf(accountType.getCode()))
				.element("PromoCode", promoCode.getCode());
		m.open("CreditCard")
				.element("CreditCardType", String.valueOf(creditCard.cardType.getCode()))
				.element("AccountNumber", creditCard.accountNumber)
				.element("CVN", creditCard.cvn)
				.element("ExpirationDate", creditCard.expirationYear + "-" + creditCard.expirationMonth + "-01")
				.element("AccountHolderName", creditCard.holderName);
		StampsAddress.fromOrderAddress(creditCard.billingAddress).appendTo(m, "BillingAddress");
		m.close("CreditCard");

		Element reply = call("RegisterAccount", m);
		RegisterAccountResult result = new RegisterAccountResult();
		result.isSuccess = "Success".equalsIgnoreCase(text(reply, "RegistrationStatus"));
		result.suggestedUsername = text(reply, "SuggestedUserName");
		result.promoUrl = text(reply, "PromoUrl");
		return result;
	}

	/**
	 * Every operation except registerAccount opens its body with this block.
	 */
	private void appendCredentials(@NotNull SoapMessage m) {
		m.open("Credentials")
				.element("IntegrationID", integrationId)
				.element("Username", username)
				.element("Password", password)
				.close("Credentials");
	}

	@NotNull
	private String requireIntegrationId() throws StampsException {
		if (integrationId == null || integrationId.isEmpty())
			throw new StampsException("No Stamps.com integration id is configured.");
		return integrationId;
	}

	/**
	 * Sends one operation and returns the element of its reply.
	 *
	 * @throws StampsException on a SOAP fault, when the server can't be reached or the reply can't
	 * be read
	 */
	@NotNull
	private Element call(@NotNull String operation, @NotNull SoapMessage message) throws StampsException {
		// Checked before anything is sent, so an unconfigured id fails here for every operation.
		requireIntegrationId();
		String request = message.envelope(operation, NAMESPACE);
		byte[] replyBytes;
		try {
			trace.info("Stamps.com request " + operation + " to " + url);
			// The SOAPAction header is the namespace, a slash and the operation name, in double
			// quotes as SOAP 1.1 requires.
			HttpURLConnection connection = HttpRequest.openPost(url, "text/xml; charset=utf-8", "\"" + NAMESPACE + "/" + operation + "\"", request);
			int status = connection.getResponseCode();
			// From status 400 up the error stream is read, because a SOAP fault arrives with an
			// error status and getInputStream would throw instead of returning the fault.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new StampsException("Stamps.com server replied with HTTP status " + status + ".");
			replyBytes = CoreUtil.readBytesFromStream(in);
		} catch (IOException e) {
			throw new StampsException("Could not connect to Stamps.com: " + e.getMessage(), e);
		}

		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed for the getElementsByTagNameNS lookups by local name below and in text();
			// without it, text() has only the plain-name fallback.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(replyBytes));
		} catch (Exception e) {
			throw new StampsException("Stamps.com sent a reply that can't be read.", e);
		}

		// A fault is checked before the response element and wins over it. Its faultstring becomes
		// the exception message.
		NodeList faults = document.getElementsByTagNameNS("*", "Fault");
		if (faults.getLength() > 0) {
			Element fault = (Element) faults.item(0);
			String faultString = text(fault, "faultstring");
			throw new StampsException(faultString != null ? faultString : "Stamps.com reported an error.");
		}

		// The reply element is matched by local name, e.g. "GetRatesResponse" for GetRates.
		NodeList replies = document.getElementsByTagNameNS("*", operation + "Response");
		if (replies.getLength() == 0)
			throw new StampsException("Stamps.com sent no reply to " + operation + ".");
		return (Element) replies.item(0);
	}

	/** @return the text of the first descendant of the given name, null if there is none */
	@Nullable
	private static String text(@NotNull Element parent, @NotNull String name) {
		// The wildcard matches the name in any namespace. The fallback covers nodes without a
		// local name. Either way the search is at any depth in document order, so a same-named
		// element nested earlier is returned first.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		if (nodes.getLength() == 0)
			nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return null;
		Node node = nodes.item(0);
		return node.getTextContent().trim();
	}
}
