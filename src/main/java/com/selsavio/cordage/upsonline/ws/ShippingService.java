/*
 * Builds the UPS XML requests with XmlService.Xml, puts the access block with the stored
 * credentials in front of each, and posts them through one XmlService. ship makes two round trips:
 * ShipConfirm returns a shipment digest, and ShipAccept, sent with that digest, returns the
 * shipment id, the tracking number and a base64 label image. voidShipment makes a single post. The
 * fields are final and set only in the constructor.
 */
package com.selsavio.cordage.upsonline.ws;

import com.selsavio.cordage.upsonline.UPSException;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Client of the UPS XML shipping service for one UPS user: a shipment is confirmed, then accepted,
 * which gives its tracking number and label; it can be voided again.
 */
public class ShippingService {

	@NotNull
	private final XmlService service;
	@NotNull
	private final String accessLicenseNumber;
	@NotNull
	private final String userId;
	@NotNull
	private final String password;

	public ShippingService(boolean testEnvironment, @NotNull String accessLicenseNumber, @NotNull String userId,
	                       @NotNull String password) {
		this.service = new XmlService(testEnvironment);
		this.accessLicenseNumber = accessLicenseNumber;
		this.userId = userId;
		this.password = password;
	}

	/**
	 * What one package is shipped with.
	 */
	public static class ShipmentRequest {
		@NotNull public String shipperNumber = "";
		@NotNull public String serviceCode = "";
		/**
		 * This default packaging code is sent unless the caller changes it.
		 */
		@NotNull public String packagingCode = "02";
		/**
		 * Sent unchanged as the Weight element, with the unit of measure fixed to LBS.
		 */
		@NotNull public String weightLbs = "";
		@NotNull public String pickupTypeCode = PickupType.DAILY_PICKUP.getCode();
		/**
		 * When null, the CustomerClassification element is left out.
		 */
		@Nullable public String customerClassificationCode;
		/** Bills the shipment to this account instead of the shipper's. */
		@Nullable public String thirdPartyAccount;
		/**
		 * Used only when thirdPartyAccount is set, as the address of the third party.
		 */
		@Nullable public String thirdPartyZip;
		@Nullable public String thirdPartyCountryCode;
		/** The e-mails UPS notifies of the shipment. */
		@NotNull public String[] notificationEmails = new String[0];
		public boolean saturdayDelivery;
	}

	/**
	 * A label UPS made: the shipment's id, the package's tracking number and the label image.
	 */
	public static class Label {
		@NotNull public final String shipmentId;
		@NotNull public final String trackingNumber;
		@NotNull public final byte[] image;

		/**
		 * Only ship builds a Label.
		 */
		Label(@NotNull String shipmentId, @NotNull String trackingNumber, @NotNull byte[] image) {
			this.shipmentId = shipmentId;
			this.trackingNumber = trackingNumber;
			this.image = image;
		}
	}

	/**
	 * Ships one package from the shipper's address to the recipient's.
	 */
	@NotNull
	public Label ship(@NotNull ShipmentRequest request, @NotNull OrderAddress from, @NotNull String fromCountryCode,
	                  @NotNull OrderAddress to, @NotNull String toCountryCode) throws UPSException {
		XmlService.Xml confirm = new XmlService.Xml().open("ShipmentConfirmRequest")
				.open("Request").element("RequestAction", "ShipConfirm").element("RequestOption", "nonvalidate").close("Request")
				.open("PickupType").element("Code", request.pickupTypeCode).close("PickupType");
		if (request.customerClassificationCode != null)
			confirm.open("CustomerClassification").element("Code", request.customerClassificationCode).close("CustomerClassification");
		confirm.open("Shipment");
		// The from address is written as both Shipper and ShipFrom; only Shipper carries the
		// shipper number.
		party(confirm, "Shipper", from, fromCountryCode, request.shipperNumber);
		party(confirm, "ShipTo", to, toCountryCode, null);
		party(confirm, "ShipFrom", from, fromCountryCode, null);
		confirm.open("PaymentInformation");
		// Bills the third party when an account is set; otherwise the shipper's own number pays,
		// prepaid.
		if (request.thirdPartyAccount != null)
			confirm.open("BillThirdParty").open("BillThirdPartyShipper")
					.element("AccountNumber", request.thirdPartyAccount)
					.open("ThirdParty").open("Address")
					.element("PostalCode", request.thirdPartyZip)
					.element("CountryCode", request.thirdPartyCountryCode)
					.close("Address").close("ThirdParty")
					.close("BillThirdPartyShipper").close("BillThirdParty");
		else
			confirm.open("Prepaid").open("BillShipper").element("AccountNumber", request.shipperNumber)
					.close("BillShipper").close("Prepaid");
		confirm.close("PaymentInformation")
				.open("Service").element("Code", request.serviceCode).close("Service");
		// ShipmentServiceOptions is written only when at least one option applies.
		if (request.saturdayDelivery || request.notificationEmails.length > 0) {
			confirm.open("ShipmentServiceOptions");
			if (request.saturdayDelivery)
				confirm.empty("SaturdayDelivery");
			if (request.notificationEmails.length > 0) {
				confirm.open("Notification").element("NotificationCode", "6").open("EMailMessage");
				// Each e-mail gets its own EMailAddress element under one Notification.
				for (String email : request.notificationEmails)
					confirm.element("EMailAddress", email);
				confirm.close("EMailMessage").close("Notification");
			}
			confirm.close("ShipmentServiceOptions");
		}
		confirm.open("Package")
				.open("PackagingType").element("Code", request.packagingCode).close("PackagingType")
				.open("PackageWeight").open("UnitOfMeasurement").element("Code", "LBS").close("UnitOfMeasurement")
				.element("Weight", request.weightLbs).close("PackageWeight")
				.close("Package")
				.close("Shipment")
				.open("LabelSpecification")
				.open("LabelPrintMethod").element("Code", "GIF").close("LabelPrintMethod")
				.open("LabelImageFormat").element("Code", "GIF").close("LabelImageFormat")
				.close("LabelSpecification")
				.close("ShipmentConfirmRequest");
		// The body is the access block followed by the request; without a non-empty digest there
		// is nothing to accept, so the method fails here.
		Element confirmed = service.post("ShipConfirm", access() + confirm);
		String digest = XmlService.text(confirmed, "ShipmentDigest");
		if (digest == null || digest.isEmpty())
			throw new UPSException("UPS sent no shipment digest.", (String) null);

		// The accept request carries only the digest returned by the confirm step.
		XmlService.Xml accept = new XmlService.Xml().open("ShipmentAcceptRequest")
				.open("Request").element("RequestAction", "ShipAccept").close("Request")
				.element("ShipmentDigest", digest)
				.close("ShipmentAcceptRequest");
		Element accepted = service.post("ShipAccept", access() + accept);
		String shipmentId = XmlService.text(accepted, "ShipmentIdentificationNumber");
		Element packageResults = XmlService.first(accepted, "PackageResults");
		// If PackageResults is missing, the tracking number stays null and the method throws
		// below.
		String trackingNumber = packageResults != null ? XmlService.text(packageResults, "TrackingNumber") : null;
		String image = packageResults != null ? XmlService.text(packageResults, "GraphicImage") : null;
		if (trackingNumber == null || image == null)
			throw new UPSException("UPS sent no label.", (String) null);
		// When UPS gives no shipment id, the tracking number is used in its place. The MIME
		// decoder ignores line breaks and other characters outside the base64 alphabet in the
		// image text.
		return new Label(shipmentId != null ? shipmentId : trackingNumber, trackingNumber,
				java.util.Base64.getMimeDecoder().decode(image));
	}

	/**
	 * Voids a shipment.
	 */
	public void voidShipment(@NotNull String shipmentId) throws UPSException {
		XmlService.Xml request = new XmlService.Xml().open("VoidShipmentRequest")
				.open("Request").element("RequestAction", "1").element("RequestOption", "1").close("Request")
				.element("ShipmentIdentificationNumber", shipmentId)
				.close("VoidShipmentRequest");
		// The response is not read; failures show only as an exception from post.
		service.post("Void", access() + request);
	}

	@NotNull
	private String access() {
		return new XmlService.Xml().open("AccessRequest")
				.element("AccessLicenseNumber", accessLicenseNumber)
				.element("UserId", userId)
				.element("Password", password)
				.close("AccessRequest").toString();
	}

	private static void party(@NotNull XmlService.Xml xml, @NotNull String name, @NotNull OrderAddress address,
	                          @NotNull String countryCode, @Nullable String shipperNumber) {
		// Trimming the joined text removes the space when one part is empty; for example "" and
		// "Smith" give "Smith".
		String person = (CoreUtil.trimmedText(address.getNameFirst()) + " " + CoreUtil.trimmedText(address.getNameLast())).trim();
		String company = CoreUtil.trimmedText(address.getCompany());
		// Shipper uses the Name element and the other parties CompanyName; when there is no
		// company, the person's name fills it.
		xml.open(name)
				.element(name.equals("Shipper") ? "Name" : "CompanyName", company.isEmpty() ? person : company)
				.element("AttentionName", person)
				.element("PhoneNumber", CoreUtil.trimmedText(address.getPhone()))
				.element("ShipperNumber", shipperNumber)
				.open("Address")
				.element("AddressLine1", CoreUtil.trimmedText(address.getAddress1()))
				.element("AddressLine2", CoreUtil.trimmedText(address.getAddressApt()))
				.element("City", CoreUtil.trimmedText(address.getCity()))
				.element("StateProvinceCode", CoreUtil.trimmedText(address.getState()))
				.element("PostalCode", CoreUtil.trimmedText(address.getZip()))
				.element("CountryCode", countryCode);
		// The residential flag is sent only for the recipient.
		if (name.equals("ShipTo") && address.getResidential().isTrue())
			xml.empty("ResidentialAddressIndicator");
		xml.close("Address").close(name);
	}
}
