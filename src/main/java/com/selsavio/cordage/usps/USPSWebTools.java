/*
 * Requests a USPS delivery confirmation label through the DeliveryConfirmationV4 API and returns
 * its tracking number and image bytes. The request XML is built from two OrderAddress values with
 * element() and escape(), URL-encoded into a GET address and sent through HttpRequest. parse()
 * turns any error in the reply into an IOException before the label fields are read. The address
 * property, its default and the text() helper are shared with USPSTrackingInformationProvider.
 */
package com.selsavio.cordage.usps;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the USPS web tools for labels without postage. The address is read from the system
 * property "usps.url", the web tools user id from "usps.userId".
 */
public class USPSWebTools {

	/**
	 * A label USPS made: its tracking number and its image.
	 */
	public static class Label {
		/**
		 * The trimmed text of the reply's DeliveryConfirmationNumber.
		 */
		@NotNull public final String trackingNumber;
		/**
		 * Bytes decoded from the reply's base64 label text, requested as TIF.
		 */
		@NotNull public final byte[] image;

		Label(@NotNull String trackingNumber, @NotNull byte[] image) {
			this.trackingNumber = trackingNumber;
			this.image = image;
		}
	}

	/**
	 * Asks for a delivery confirmation label, which carries no postage.
	 *
	 * @param serviceType the service as USPS names it, e.g. "Priority"
	 * @param weightInOunces the weight, rounded up to whole ounces
	 */
	@NotNull
	public Label deliveryConfirmationLabel(@NotNull OrderAddress from, @NotNull OrderAddress to, @NotNull String serviceType,
	                                       int weightInOunces) throws IOException {
		String userId = System.getProperty("usps.userId");
		// A missing or empty user id fails here, before any request is sent.
		if (userId == null || userId.isEmpty())
			throw new IOException("No USPS web tools user id is configured.");
		StringBuilder request = new StringBuilder("<DeliveryConfirmationV4.0Request USERID=\"").append(escape(userId))
				.append("\"><Revision>2</Revision><ImageParameters/>");
		// First and last name are joined by a space and trimmed, so an empty first name gives just
		// the last name: "" and "Lee" give " Lee", then "Lee".
		element(request, "FromName", (CoreUtil.trimmedText(from.getNameFirst()) + " " + CoreUtil.trimmedText(from.getNameLast())).trim());
		element(request, "FromFirm", CoreUtil.trimmedText(from.getCompany()));
		// The apartment line is sent as Address1 and the street line as Address2.
		element(request, "FromAddress1", CoreUtil.trimmedText(from.getAddressApt()));
		element(request, "FromAddress2", CoreUtil.trimmedText(from.getAddress1()));
		element(request, "FromCity", CoreUtil.trimmedText(from.getCity()));
		element(request, "FromState", CoreUtil.trimmedText(from.getState()));
		// Both zip parts come from the same stored zip: "12345-6789" gives "12345" here and "6789"
		// in FromZip4.
		element(request, "FromZip5", zip5(from.getZip()));
		element(request, "FromZip4", zip4(from.getZip()));
		element(request, "ToName", (CoreUtil.trimmedText(to.getNameFirst()) + " " + CoreUtil.trimmedText(to.getNameLast())).trim());
		element(request, "ToFirm", CoreUtil.trimmedText(to.getCompany()));
		element(request, "ToAddress1", CoreUtil.trimmedText(to.getAddressApt()));
		element(request, "ToAddress2", CoreUtil.trimmedText(to.getAddress1()));
		element(request, "ToCity", CoreUtil.trimmedText(to.getCity()));
		element(request, "ToState", CoreUtil.trimmedText(to.getState()));
		element(request, "ToZip5", zip5(to.getZip()));
		element(request, "ToZip4", zip4(to.getZip()));
		element(request, "WeightInOunces", String.valueOf(weightInOunces));
		element(request, "ServiceType", serviceType);
		// The image type is fixed, so every label comes back as a TIF.
		element(request, "ImageType", "TIF");
		request.append("</DeliveryConfirmationV4.0Request>");

		String url = System.getProperty("usps.url", USPSTrackingInformationProvider.PRODUCTION_URL)
				+ "?API=DeliveryConfirmationV4&XML=" + URLEncoder.encode(request.toString(), "UTF-8");
		// parse() throws IOException for an unreadable reply or any Error element, so from here on
		// the reply holds no error.
		Element root = parse(new HttpRequest().getWebBytes(url, null));
		String trackingNumber = USPSTrackingInformationProvider.text(root, "DeliveryConfirmationNumber");
		String image = USPSTrackingInformationProvider.text(root, "DeliveryConfirmationLabel");
		// Both fields are needed; a reply without either fails instead of giving a partial label.
		if (trackingNumber == null || image == null)
			throw new IOException("USPS sent no label.");
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
		// wrapped base64 text decodes.
		return new Label(trackingNumber, java.util.Base64.getMimeDecoder().decode(image));
	}

	@NotNull
	private static Element parse(@NotNull byte[] reply) throws IOException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply));
		} catch (Exception e) {
			// Parser failures of any kind become one IOException, keeping the cause.
			throw new IOException("USPS sent a reply that can't be read.", e);
		}
		Element root = document.getDocumentElement();
		NodeList errors = root.getElementsByTagName("Error");
		// An Error may be the root or nested at any depth; the root wins, otherwise the first
		// nested one in document order, and a missing Description reads "USPS: error".
		if ("Error".equals(root.getTagName()) || errors.getLength() > 0) {
			Element error = "Error".equals(root.getTagName()) ? root : (Element) errors.item(0);
			String description = USPSTrackingInformationProvider.text(error, "Description");
			throw new IOException("USPS: " + (description != null ? description : "error"));
		}
		return root;
	}

	@NotNull
	private static String zip5(@Nullable DBString zip) {
		// Non-digits are dropped after trimming: "12345-6789" becomes "123456789" and gives
		// "12345"; fewer than five digits are returned as they are, e.g. "123", and no zip gives
		// "".
		String digits = CoreUtil.trimmedText(zip).replaceAll("[^0-9]", "");
		return digits.length() >= 5 ? digits.substring(0, 5) : digits;
	}

	@NotNull
	private static String zip4(@Nullable DBString zip) {
		String digits = CoreUtil.trimmedText(zip).replaceAll("[^0-9]", "");
		// Only with at least nine digits is there a plus-four part: "123456789" gives "6789",
		// "12345" gives "".
		return digits.length() >= 9 ? digits.substring(5, 9) : "";
	}

	private static void element(@NotNull StringBuilder xml, @NotNull String name, @NotNull String value) {
		// The element is written even for an empty value, e.g. "<FromFirm></FromFirm>".
		xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	@NotNull
	private static String escape(@NotNull String value) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again: "A&B" becomes "A&amp;B".
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
