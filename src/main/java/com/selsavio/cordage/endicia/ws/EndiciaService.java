/*
 * Builds XML requests for the Endicia label server, posts them over HTTP and reads the fields it
 * needs from the XML replies. Each public operation follows the same path: create a Request, which
 * adds RequesterID and RequestID; add elements in the order they should appear; then call send.
 * send finds the server address, posts the document as a URL-encoded form field, parses the reply
 * and, if asked, turns a non-OK Status into an EndiciaException. Instance methods act on the
 * account given to the constructor, while the static ones take the account id and environment as
 * arguments. generateScanForm also reads and locks orders in the shared OrderBuffer to mark the
 * boxes a form covers.
 */
package com.selsavio.cordage.endicia.ws;

import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaAccountStatus;
import com.selsavio.cordage.endicia.EndiciaException;
import com.selsavio.cordage.endicia.EndiciaOrderBox;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxRef;
import com.selsavio.orders.OrderBoxRefCollection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the Endicia label server for one account. Each request is an XML document posted as a
 * form field to the server's operation address ("&lt;server&gt;/&lt;Operation&gt;XML"); the reply is an XML
 * document whose Status is 0 on success. The server's address is read from the system property
 * "endicia.url" ("endicia.test.url" for the test environment), the requester id from
 * "endicia.requesterId".
 */
public class EndiciaService {

	/**
	 * Errors caught by getAccountStatus and unreadable boxes in generateScanForm are logged here;
	 * the separate "trace" logger below only gets each request's operation and address, never its
	 * body.
	 */
	private static final Logger log = Logger.getLogger(EndiciaService.class);
	private static final Logger trace = Logger.getLogger("trace");

	public static final String URL_PROPERTY = "endicia.url";
	public static final String TEST_URL_PROPERTY = "endicia.test.url";
	public static final String REQUESTER_ID_PROPERTY = "endicia.requesterId";

	/**
	 * Milliseconds, so 60 seconds; post uses it for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 60000;

	@NotNull
	private final EndiciaAccount account;

	public EndiciaService(@NotNull EndiciaAccount account) {
		this.account = account;
	}

	/**
	 * Asks the label server for the state and postage balance of the account. A refused account
	 * gives a status that isn't OK, with the server's code and message; a request that got no
	 * answer gives one with no code.
	 */
	@NotNull
	public EndiciaAccountStatus getAccountStatus() {
		// Passes false to send so that a non-OK reply comes back as a status object rather than an
		// exception; only a failure to build, send or read the request reaches the catch.
		Element reply;
		try {
			Request request = new Request("AccountStatusRequest");
			request.addCertifiedIntermediary(account.getUsername(), account.getPassword());
			reply = request.send("GetAccountStatus", "accountStatusRequestXML", account.isTestEnvironment(), false);
		} catch (EndiciaException e) {
			log.error(e.getMessage(), e);
			// The null code marks a request that got no usable answer, as opposed to a refusal,
			// which carries the server's Status.
			return new EndiciaAccountStatus(null, e.getMessage(), null);
		}
		String status = text(reply, "Status");
		if (!EndiciaAccountStatus.OK.equals(status)) {
			return new EndiciaAccountStatus(status, errorMessage(reply), null);
		}
		Element intermediary = child(reply, "CertifiedIntermediary");
		// A reply without a CertifiedIntermediary element, or without PostageBalance in it, passes
		// null to DBMoney.of.
		String balance = intermediary != null ? text(intermediary, "PostageBalance") : null;
		return new EndiciaAccountStatus(status, null, DBMoney.of(balance));
	}

	/**
	 * Buys postage for the account.
	 *
	 * @return the postage balance after the purchase
	 */
	@NotNull
	public DBMoney buyPostage(@NotNull DBMoney amount) throws EndiciaException {
		// Uses send with failUnlessOk set, so a refused purchase throws EndiciaException with the
		// server's status and message instead of returning a balance.
		Request request = new Request("RecreditRequest");
		request.addCertifiedIntermediary(account.getUsername(), account.getPassword());
		request.add("RecreditAmount", amount.getAmountString());
		Element reply = request.send("BuyPostage", "recreditRequestXML", account.isTestEnvironment(), true);
		Element intermediary = child(reply, "CertifiedIntermediary");
		return DBMoney.of(intermediary != null ? text(intermediary, "PostageBalance") : null);
	}

	/**
	 * A label the label server made: the image in Base64, the tracking number, the postage charged
	 * and the account's balance after it.
	 */
	public static class Label {
		@NotNull
		public final String base64Image;
		@NotNull
		public final String trackingNumber;
		@NotNull
		public final DBMoney finalPostage;
		@NotNull
		public final DBMoney postageBalance;

		Label(@NotNull String base64Image, @NotNull String trackingNumber, @NotNull DBMoney finalPostage, @NotNull DBMoney postageBalance) {
			this.base64Image = base64Image;
			this.trackingNumber = trackingNumber;
			this.finalPostage = finalPostage;
			this.postageBalance = postageBalance;
		}
	}

	/**
	 * Buys the postage of a box and gets its label.
	 *
	 * @param mailClass the label server's code of the mail class, e.g. "Priority"
	 * @param mailpieceShape the shape of the mail piece, e.g. "Parcel"
	 * @param deliveryConfirmation the confirmation the box ships with
	 * @param dpi the resolution of the label image
	 */
	@NotNull
	public Label getPostageLabel(@NotNull OrderBox box, @NotNull String mailClass, @NotNull String mailpieceShape, @NotNull String sortType,
			@NotNull String entryFacility, @NotNull DBString poZipCode, @NotNull DeliveryConfirmationType deliveryConfirmation,
			boolean international, int dpi) throws EndiciaException {
		Order order = box.getOrder();
		// Rejects an unset or zero weight before any request is built, so no call reaches the
		// server for a box without a weight.
		if (!box.getWeight().isSet() || box.getWeight().isZero()) {
			throw new EndiciaException("The package has no weight.");
		}
		Request request = new Request("LabelRequest");
		// Test comes from the account's test mode, which is separate from isTestEnvironment; the
		// latter only chooses which server address send posts to.
		request.root.setAttribute("Test", account.isTestMode() ? "YES" : "NO");
		request.root.setAttribute("LabelType", international ? "International" : "Default");
		request.root.setAttribute("ImageFormat", "PNG");
		request.root.setAttribute("ImageResolution", String.valueOf(dpi));
		request.add("AccountID", account.getUsername());
		request.add("PassPhrase", account.getPassword());
		request.add("MailClass", mailClass);
		// Rounds the weight in ounces up to one decimal place, so 12.34 oz is sent as "12.4" and
		// 16 oz as "16.0"; rounding up keeps the weight sent from falling below the real weight.
		request.add("WeightOz", box.getWeight().getValue(DBWeight.Unit.OZ).setScale(1, RoundingMode.UP).toPlainString());
		request.add("MailpieceShape", mailpieceShape);
		request.add("SortType", sortType);
		request.add("EntryFacility", entryFacility);
		// POZipCode is added only when a value is set; every other element above is always added.
		if (poZipCode.isNotEmpty()) {
			request.add("POZipCode", poZipCode.toString());
		}
		Element services = request.add("Services", null);
		// The three confirmation flags are set from a single choice: NO_SIGNATURE_REQUIRED turns
		// on DeliveryConfirmation, SIGNATURE_REQUIRED or INDIRECT_SIGNATURE_REQUIRED turns on
		// SignatureConfirmation, ADULT_SIGNATURE_REQUIRED turns on AdultSignature, and any other
		// value leaves all three OFF.
		services.setAttribute("DeliveryConfirmation", deliveryConfirmation == DeliveryConfirmationType.NO_SIGNATURE_REQUIRED ? "ON" : "OFF");
		services.setAttribute("SignatureConfirmation", deliveryConfirmation == DeliveryConfirmationType.SIGNATURE_REQUIRED
				|| deliveryConfirmation == DeliveryConfirmationType.INDIRECT_SIGNATURE_REQUIRED ? "ON" : "OFF");
		services.setAttribute("AdultSignature", deliveryConfirmation == DeliveryConfirmationType.ADULT_SIGNATURE_REQUIRED ? "ON" : "OFF");
		// EndiciaOrderBox supplies the box's extra Endicia settings; the same wrapper is used
		// later to store the SCAN form id.
		EndiciaOrderBox endiciaBox = new EndiciaOrderBox(box);
		services.setAttribute("ElectronicReturnReceipt", endiciaBox.isElectronicReturnReceipt() ? "ON" : "OFF");
		services.setAttribute("SignatureWaiver", endiciaBox.isSignatureWaiver() ? "ON" : "OFF");
		services.setAttribute("NoWeekendDelivery", endiciaBox.isNoWeekendDelivery() ? "ON" : "OFF");
		if (endiciaBox.getUspsMailerId() != null) {
			request.add("USPSMailerID", endiciaBox.getUspsMailerId());
		}
		request.add("Stealth", account.isHiddenPostage() ? "TRUE" : "FALSE");
		request.add("PartnerCustomerID", account.getUsername());
		// Joins the order's id and the visible box number with a hyphen, so box 2 of order 1042 is
		// sent as "1042-2".
		request.add("PartnerTransactionID", order.getTrueIdLong() + "-" + box.getVisibleBoxNumber());
		// The addressee goes first and the sender second; each party adds the same ten elements
		// under its prefix.
		addParty(request, "To", order.getShippingAddress());
		addParty(request, "From", order.getEffectiveFromAddress());

		Element reply = request.send("GetPostageLabel", "labelRequestXML", account.isTestEnvironment(), true);
		String image = text(reply, "Base64LabelImage");
		String trackingNumber = text(reply, "TrackingNumber");
		// A missing label image is treated as a failure, but a missing tracking number is replaced
		// with "" so that the Label can still be returned.
		if (image == null || image.isEmpty()) {
			throw new EndiciaException("The label server's reply holds no label.");
		}
		return new Label(image, trackingNumber != null ? trackingNumber : "", DBMoney.of(text(reply, "FinalPostage")),
				DBMoney.of(text(reply, "PostageBalance")));
	}

	private static void addParty(@NotNull Request request, @NotNull String prefix, @NotNull OrderAddress address) {
		// Joins first and last name with a space and trims the result, so an empty first name with
		// last name "Smith" gives "Smith" and two empty names give "". Each element is added even
		// when its value is empty.
		request.add(prefix + "Name", (address.getNameFirst().toString("") + " " + address.getNameLast().toString("")).trim());
		request.add(prefix + "Company", address.getCompany().toString(""));
		request.add(prefix + "Address1", address.getAddress1().toString(""));
		request.add(prefix + "Address2", address.getAddressApt().toString(""));
		request.add(prefix + "City", address.getCity().toString(""));
		request.add(prefix + "State", address.getState().toString(""));
		request.add(prefix + "PostalCode", address.getZip().toString(""));
		request.add(prefix + "Country", address.getCountryString().toString(""));
		request.add(prefix + "Phone", address.getPhone().toString(""));
		request.add(prefix + "EMail", address.getEmail().toString(""));
	}

	/**
	 * Asks for the refund of the postage of labels that won't be used.
	 *
	 * @param trackingNumbers the tracking numbers of the labels
	 * @throws EndiciaException the server refused the refund of any of them
	 */
	public void requestRefund(@NotNull List<String> trackingNumbers) throws EndiciaException {
		Request request = new Request("RefundRequest");
		request.addCertifiedIntermediary(account.getUsername(), account.getPassword());
		// Every tracking number goes into one request as a PicNumber element under PicNumbers.
		Element pics = request.add("PicNumbers", null);
		for (String trackingNumber : trackingNumbers) {
			request.add(pics, "PicNumber", trackingNumber);
		}
		Element reply = request.send("GetRefund", "refundRequestXML", account.isTestEnvironment(), true);
		Element refunds = child(reply, "Refunds");
		// A reply with an OK status but no Refunds element is accepted without further checks.
		if (refunds == null) {
			return;
		}
		NodeList list = refunds.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i) instanceof Element) {
				Element refund = (Element) list.item(i);
				// A refund whose IsApproved is missing counts as refused, because text returns
				// null and "YES".equalsIgnoreCase(null) is false. The loop stops at the first
				// refusal, so refunds listed after it are not checked.
				if (!"YES".equalsIgnoreCase(text(refund, "IsApproved"))) {
					String message = text(refund, "ErrorMsg");
					// Gives, for example, "The refund of X was refused: reason" when the reply has
					// an ErrorMsg, and "The refund of X was refused." when it doesn't.
					throw new EndiciaException("The refund of " + text(refund, "PicNumber") + " was refused"
							+ (message != null && !message.isEmpty() ? ": " + message : "."));
				}
			}
		}
	}

	/**
	 * Asks for a SCAN form of the given packages, mailed from the given address. The packages sent
	 * in the form, those with a tracking number, are marked with the id of the form.
	 */
	@NotNull
	public EndiciaScanFormResponse generateScanForm(@NotNull OrderBoxRefCollection boxesRefs, @NotNull OrderAddress fromAddress) throws EndiciaException {
		OrderBuffer buffer = OrderBuffer.getInstance();
		List<String> picNumbers = new ArrayList<String>();
		// The first pass reads orders without locking and only collects tracking numbers. Boxes
		// whose order or box can no longer be found are logged and skipped, and boxes without a
		// tracking number are left out of the form.
		for (OrderBoxRef boxRef : boxesRefs.getBoxRefs()) {
			Order order = buffer.getOrderByPK(boxRef.getTrueId());
			OrderBox box = order != null ? order.getBox(boxRef.getBoxNo()) : null;
			if (box == null) {
				log.error(String.format("%s is no longer available.", boxRef));
				continue;
			}
			DBString trackingNumber = CoreOrderBoxService.getEffectiveTrackingNumber(box);
			if (trackingNumber.isNotEmpty()) {
				picNumbers.add(trackingNumber.toString());
			}
		}
		// Stops before building a request when no box has a tracking number, for example when
		// every reference is stale.
		if (picNumbers.isEmpty()) {
			throw new EndiciaException("None of the packages has a tracking number.");
		}

		Request request = new Request("GetSCANRequest");
		request.addCertifiedIntermediary(account.getUsername(), account.getPassword());
		request.add("FromName", (fromAddress.getNameFirst().toString("") + " " + fromAddress.getNameLast().toString("")).trim());
		request.add("FromCompany", fromAddress.getCompany().toString(""));
		request.add("FromAddress", fromAddress.getAddress1().toString(""));
		request.add("FromCity", fromAddress.getCity().toString(""));
		request.add("FromState", fromAddress.getState().toString(""));
		request.add("FromZipCode", fromAddress.getZip().toString(""));
		Element pics = request.add("PicNumbers", null);
		for (String picNumber : picNumbers) {
			request.add(pics, "PicNumber", picNumber);
		}
		Element reply = request.send("GetSCAN", "getSCANRequestXML", account.isTestEnvironment(), true);
		String formId = text(reply, "SubmissionID");
		String image = text(reply, "SCANForm");
		// Both a SubmissionID and a SCANForm must be present; until then no box has been changed.
		if (formId == null || image == null) {
			throw new EndiciaException("The label server's reply holds no SCAN form.");
		}

		// The second pass runs only after the server has answered. It locks each order, marks the
		// box and releases the lock in finally, so a failure while marking one box still frees
		// that order.
		for (OrderBoxRef boxRef : boxesRefs.getBoxRefs()) {
			Order order = buffer.getAndLockOrderByPk(boxRef.getTrueId());
			if (order == null) {
				continue;
			}
			try {
				OrderBox box = order.getBox(boxRef.getBoxNo());
				// The tracking number is read again under the lock, so a box whose tracking number
				// changed after the first pass is not marked with the form id.
				if (box != null && picNumbers.contains(CoreOrderBoxService.getEffectiveTrackingNumber(box).toString())) {
					new EndiciaOrderBox(box).setScanFormId(formId);
				}
			} finally {
				buffer.releaseOrderLock(order);
			}
		}
		return new EndiciaScanFormResponse(formId, image);
	}

	/**
	 * Changes the pass phrase of an account.
	 */
	public static void changePassPhrase(@Nullable String accountId, @Nullable String passPhrase, @NotNull String newPassPhrase,
			boolean testEnvironment) throws EndiciaException {
		Request request = new Request("ChangePassPhraseRequest");
		// A null account id or pass phrase is sent as an empty element rather than being left out.
		request.addCertifiedIntermediary(accountId, passPhrase);
		request.add("NewPassPhrase", newPassPhrase);
		// The reply is used only for the status check inside send; with failUnlessOk set, a
		// refusal throws.
		request.send("ChangePassPhrase", "changePassPhraseRequestXML", testEnvironment, true);
	}

	/**
	 * The challenge question of a suspended account, asked before its pass phrase is reset.
	 */
	@NotNull
	public static String getResetAccountChallengeQuestion(@NotNull String accountId, @NotNull String email, boolean testEnvironment)
			throws EndiciaException {
		// This request has no CertifiedIntermediary; the account is identified by its AccountID
		// and Email alone.
		Request request = new Request("ChallengeQuestionRequest");
		request.add("AccountID", accountId);
		request.add("Email", email);
		Element reply = request.send("GetChallengeQuestion", "challengeQuestionRequestXML", testEnvironment, true);
		String question = text(reply, "Question");
		if (question == null || question.isEmpty()) {
			throw new EndiciaException("The label server gave no challenge question.");
		}
		return question;
	}

	/**
	 * Resets the pass phrase of a suspended account with the answer to its challenge question.
	 *
	 * @return whether the server reports the account as reset
	 */
	public static boolean resetSuspendedAccount(@NotNull String accountId, @NotNull String challengeAnswer, @NotNull String newPassPhrase,
			boolean testEnvironment) throws EndiciaException {
		Request request = new Request("ResetSuspendedAccountRequest");
		request.add("AccountID", accountId);
		request.add("ChallengeAnswer", challengeAnswer);
		request.add("NewPassPhrase", newPassPhrase);
		Element reply = request.send("ResetSuspendedAccount", "resetSuspendedAccountRequestXML", testEnvironment, true);
		return EndiciaAccountStatus.OK.equals(text(reply, "Status"));
	}

	/**
	 * Signs up for a new account.
	 *
	 * @return the confirmation number the server gave the sign-up
	 */
	@NotNull
	public static DBString signUp(@NotNull OrderAddress contactAddress, @NotNull EndiciaUserSignUpRequest.SecuritySettings securitySettings,
			@NotNull EndiciaUserSignUpRequest.PaymentSettings paymentSettings, boolean testEnvironment) throws EndiciaException {
		Request request = new Request("UserSignUpRequest");
		// EndiciaUserSignUpRequest writes its own elements into this document under the root,
		// after the RequesterID and RequestID the constructor added.
		new EndiciaUserSignUpRequest(contactAddress, securitySettings, paymentSettings).write(request.document, request.root);
		Element reply = request.send("UserSignUp", "userSignUpRequestXML", testEnvironment, true);
		String confirmation = text(reply, "ConfirmationNumber");
		if (confirmation == null || confirmation.isEmpty()) {
			throw new EndiciaException("The label server gave no confirmation number.");
		}
		return DBString.of(confirmation);
	}

	/**
	 * A request document being built.
	 */
	static class Request {
		/**
		 * The document and root stay visible within the package so that code such as
		 * EndiciaUserSignUpRequest can write into the request directly.
		 */
		@NotNull
		final Document document;
		@NotNull
		final Element root;
		@NotNull
		private final XmlWriter xml;

		/**
		 * Each Request starts a new document, so a Request object serves a single call to send.
		 */
		Request(@NotNull String rootName) throws EndiciaException {
			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (Exception e) {
				throw new EndiciaException("Can't build the request.", e);
			}
			root = document.createElement(rootName);
			document.appendChild(root);
			xml = new XmlWriter(document);
			// Every request starts with RequesterID, read from the system property and empty when
			// it is unset, followed by a RequestID that is a new random UUID for each request.
			add("RequesterID", System.getProperty(REQUESTER_ID_PROPERTY, ""));
			add("RequestID", UUID.randomUUID().toString());
		}

		@NotNull
		Element add(@NotNull String name, @Nullable String text) {
			return xml.add(root, name, text);
		}

		@NotNull
		Element add(@NotNull Element parent, @NotNull String name, @Nullable String text) {
			return xml.add(parent, name, text);
		}

		/**
		 * Puts AccountID and PassPhrase under one CertifiedIntermediary element, turning null into
		 * "".
		 */
		void addCertifiedIntermediary(@Nullable String accountId, @Nullable String passPhrase) {
			Element intermediary = add("CertifiedIntermediary", null);
			add(intermediary, "AccountID", accountId != null ? accountId : "");
			add(intermediary, "PassPhrase", passPhrase != null ? passPhrase : "");
		}

		/**
		 * Posts the request to the operation and reads the reply.
		 *
		 * @param failUnlessOk throw when the reply's status isn't 0
		 * @return the root element of the reply
		 */
		@NotNull
		Element send(@NotNull String operation, @NotNull String parameter, boolean testEnvironment, boolean failUnlessOk)
				throws EndiciaException {
			// The operation name plus "XML" becomes the last path segment, so "GetPostageLabel" is
			// posted to "<server>/GetPostageLabelXML". serverUrl has already removed any trailing
			// slash.
			String url = serverUrl(testEnvironment) + "/" + operation + "XML";
			String body;
			try {
				// The whole document is URL-encoded as UTF-8 into one form field, giving
				// "labelRequestXML=%3CLabelRequest..." for a label request.
				body = parameter + "=" + URLEncoder.encode(serialize(document), "UTF-8");
			} catch (Exception e) {
				throw new EndiciaException("Can't write the request.", e);
			}
			trace.debug("Endicia request " + operation + " to " + url);
			Element reply;
			try {
				// post also raises IOException for a non-2xx HTTP code, so that case is reported
				// here as an unreachable server with the code in the message.
				reply = parse(post(url, body));
			} catch (IOException e) {
				throw new EndiciaException("The Endicia label server can't be reached: " + e.getMessage(), e);
			}
			// A missing Status also fails this check, because OK.equals(null) is false.
			if (failUnlessOk) {
				String status = text(reply, "Status");
				if (!EndiciaAccountStatus.OK.equals(status)) {
					throw new EndiciaException(status, errorMessage(reply));
				}
			}
			return reply;
		}
	}

	@NotNull
	private static String serverUrl(boolean testEnvironment) throws EndiciaException {
		String url = System.getProperty(testEnvironment ? TEST_URL_PROPERTY : URL_PROPERTY);
		// An unset or blank property fails before any connection is opened, and the message names
		// the property that has to be set.
		if (url == null || url.trim().isEmpty()) {
			throw new EndiciaException("No Endicia label server address is set (system property "
					+ (testEnvironment ? TEST_URL_PROPERTY : URL_PROPERTY) + ").");
		}
		url = url.trim();
		// Drops one trailing slash so that send can always add "/" before the operation.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	@NotNull
	private static String serialize(@NotNull Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Without the XML declaration, the form field starts directly with the request's root
		// element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	@NotNull
	private static byte[] post(@NotNull String url, @NotNull String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			// The declared charset matches the bytes written below: the body is ASCII after URL
			// encoding and is sent as UTF-8.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			// Any code outside 200–299 is reported as an IOException with the code and the HTTP
			// reason, and the reply body is not read.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			return CoreUtil.readBytesFromStream(connection.getInputStream());
		} finally {
			// Runs whether the request succeeds or fails, after the reply bytes have been read.
			connection.disconnect();
		}
	}

	@NotNull
	private static Element parse(@NotNull byte[] reply) throws EndiciaException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Together with the disallow-doctype-decl feature, the parser rejects any reply that
			// has a DOCTYPE, so no entity in the reply is expanded.
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new java.io.ByteArrayInputStream(reply)).getDocumentElement();
		} catch (Exception e) {
			throw new EndiciaException("The label server's reply can't be read.", e);
		}
	}

	/**
	 * The first child element of the given name, whatever its namespace.
	 */
	@Nullable
	static Element child(@NotNull Element parent, @NotNull String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				// The factory in parse is not namespace-aware, so getLocalName returns null there
				// and the node name is used instead.
				String localName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
				// Only direct children are searched, and the first element with a matching name
				// wins.
				if (name.equals(localName)) {
					return (Element) node;
				}
			}
		}
		return null;
	}

	/**
	 * The text of the first child element of the given name, null when there is none.
	 */
	@Nullable
	static String text(@NotNull Element parent, @NotNull String name) {
		Element element = child(parent, name);
		// Trims the text, so an element that is empty or holds only whitespace gives "" rather
		// than null.
		return element != null ? element.getTextContent().trim() : null;
	}

	@NotNull
	private static String errorMessage(@NotNull Element reply) {
		// Uses ErrorMessage first and falls back to ErrorMsg; an empty value counts the same as a
		// missing one.
		String message = text(reply, "ErrorMessage");
		if (message == null || message.isEmpty()) {
			message = text(reply, "ErrorMsg");
		}
		// When neither element holds text, the message names the status, and a missing Status
		// shows as "status null".
		return message != null && !message.isEmpty() ? message : "The Endicia label server refused the request (status " + text(reply, "Status") + ").";
	}
}
