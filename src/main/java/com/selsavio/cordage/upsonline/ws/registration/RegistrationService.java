/*
 * Builds the XML of the UPS license and registration requests and posts each through one
 * XmlService, pulling the needed values out of the replies. The two license calls post to the
 * License service and register posts to Register. getAccessLicenseNumber takes the accepted
 * license text and returns a number of the kind register sends in its AccessRequest. The private
 * helpers write the shared Request header and Address block wherever they are called, and
 * developerLicenseNumber throws before anything is posted when its property is unset.
 */
package com.selsavio.cordage.upsonline.ws.registration;

import com.selsavio.cordage.upsonline.UPSAccount;
import com.selsavio.cordage.upsonline.UPSException;
import com.selsavio.cordage.upsonline.ws.XmlService;
import com.selsavio.cordage.util.CoreUtil;



import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Client of the UPS license and registration XML services. The developer license number of the
 * program is read from the system property "ups.developerLicenseNumber".
 */
public class RegistrationService {
	@NotNull
	private final XmlService service;

	/**
	 * The flag only picks which of XmlService's two addresses the requests go to.
	 */
	public RegistrationService(boolean testEnvironment) {
		service = new XmlService(testEnvironment);
	}

	/**
	 * The reply to a registration.
	 */
	public static class RegisterResult {
		/** true when UPS took the registration */
		public boolean registered;
		/** true when UPS verified the account for negotiated rates */
		public boolean authenticated;
		/** what UPS said about the account */
		@NotNull
		public String message = "";
	}

	/**
	 * @return the text of the license the user has to accept
	 */
	@NotNull
	public String getLicenseAgreementText(@NotNull String countryCode) throws UPSException {
		XmlService.Xml request = new XmlService.Xml().open("AccessLicenseAgreementRequest");
		request(request, "AccessLicense");
		request.element("DeveloperLicenseNumber", developerLicenseNumber())
				.open("AccessLicenseProfile").element("CountryCode", countryCode).element("LanguageCode", "EN")
				.close("AccessLicenseProfile")
				.close("AccessLicenseAgreementRequest");
		// post has already thrown a UPSException for an unreachable service, an unreadable reply
		// or a ResponseStatusCode other than "1".
		Element reply = service.post("License", request.toString());
		String text = XmlService.text(reply, "AccessLicenseText");
		// text trims the content, so a missing element and one holding only whitespace both end in
		// this exception.
		if (text == null || text.isEmpty())
			throw new UPSException("UPS sent no license text.", (String) null);
		return text;
	}

	/**
	 * Accepts the license for the address.
	 *
	 * @return the access license number UPS gives
	 */
	@NotNull
	public String getAccessLicenseNumber(@NotNull String licenseText, @NotNull UPSAccount.UPSAccountAddress address,
	                                     @NotNull String countryCode) throws UPSException {
		XmlService.Xml request = new XmlService.Xml().open("AccessLicenseRequest");
		request(request, "AccessLicense");
		request.element("CompanyName", CoreUtil.trimmedText(address.getCompany()));
		// Xml writes in call order, so this places the Address block between CompanyName and
		// PrimaryContact.
		address(request, address, countryCode);
		// First and last name are joined by a space and trimmed, so "" and "Lee" give "Lee"; if
		// both are empty, element leaves Name out, as it does with any empty value.
		request.open("PrimaryContact")
				.element("Name", (CoreUtil.trimmedText(address.getNameFirst()) + " " + CoreUtil.trimmedText(address.getNameLast())).trim())
				.element("Title", CoreUtil.trimmedText(address.getTitle()))
				.element("EMailAddress", CoreUtil.trimmedText(address.getEmail()))
				.element("PhoneNumber", CoreUtil.trimmedText(address.getPhone()))
				.close("PrimaryContact")
				.element("CompanyURL", CoreUtil.trimmedText(address.getCompanyUrl()))
				.element("DeveloperLicenseNumber", developerLicenseNumber())
				.open("AccessLicenseProfile").element("CountryCode", countryCode).element("LanguageCode", "EN")
				.element("AccessLicenseText", licenseText).close("AccessLicenseProfile")
				.close("AccessLicenseRequest");
		Element reply = service.post("License", request.toString());
		String number = XmlService.text(reply, "AccessLicenseNumber");
		if (number == null || number.isEmpty())
			throw new UPSException("UPS sent no access license number.", (String) null);
		return number;
	}

	/**
	 * Registers a user with an account number; with invoice data the account is also verified for
	 * negotiated rates.
	 */
	@NotNull
	public RegisterResult register(@NotNull String accessLicenseNumber, @NotNull String userId, @NotNull String password,
	                               @NotNull UPSAccount.UPSAccountAddress address, @NotNull String countryCode,
	                               @NotNull String accountNumber, @Nullable UPSAccount.InvoiceData invoiceData) throws UPSException {
		// The credentials go in a separate AccessRequest document sent ahead of the
		// RegistrationRequest, which repeats userId and password.
		XmlService.Xml access = new XmlService.Xml().open("AccessRequest")
				.element("AccessLicenseNumber", accessLicenseNumber)
				.element("UserId", userId)
				.element("Password", password)
				.close("AccessRequest");
		XmlService.Xml request = new XmlService.Xml().open("RegistrationRequest");
		request(request, "Register");
		request.element("UserId", userId).element("Password", password)
				.element("RegistrationInformation", "1")
				.element("CompanyName", CoreUtil.trimmedText(address.getCompany()))
				.element("CustomerName", (CoreUtil.trimmedText(address.getNameFirst()) + " " + CoreUtil.trimmedText(address.getNameLast())).trim())
				.element("Title", CoreUtil.trimmedText(address.getTitle()));
		address(request, address, countryCode);
		request.element("PhoneNumber", CoreUtil.trimmedText(address.getPhone()))
				.element("EMailAddress", CoreUtil.trimmedText(address.getEmail()))
				.open("ShipperAccount")
				.element("AccountName", CoreUtil.trimmedText(address.getCompany()))
				.element("ShipperNumber", accountNumber)
				.element("PostalCode", CoreUtil.trimmedText(address.getZip()))
				.element("CountryCode", countryCode);
		// This is written before ShipperAccount is closed below, so InvoiceInfo nests inside it;
		// the currency is always USD whatever the country.
		if (invoiceData != null)
			request.open("InvoiceInfo")
					.element("InvoiceNumber", invoiceData.invoiceNumber)
					.element("InvoiceDate", invoiceData.invoiceDate)
					.element("CurrencyCode", "USD")
					.element("InvoiceAmount", invoiceData.invoiceAmount)
					.element("ControlID", invoiceData.controlId)
					.close("InvoiceInfo");
		request.close("ShipperAccount").close("RegistrationRequest");

		// Each Xml opens with its own XML declaration, so the body is two whole documents back to
		// back.
		Element reply = service.post("Register", access.toString() + request.toString());
		RegisterResult result = new RegisterResult();
		result.registered = "1".equals(XmlService.text(reply, "ResponseStatusCode"));
		// Code and Description are sought only below the first ShipperAccountStatus, so same-named
		// elements elsewhere are ignored; without that element both stay null.
		Element status = XmlService.first(reply, "ShipperAccountStatus");
		String statusCode = status != null ? XmlService.text(status, "Code") : null;
		String description = status != null ? XmlService.text(status, "Description") : null;
		// The account counts as verified only when invoice data was sent and the code is exactly
		// "010"; any other code, or none, leaves it false.
		result.authenticated = invoiceData != null && "010".equals(statusCode);
		result.message = description != null ? description
				: result.registered ? "The account is registered." : "The account is not registered.";
		return result;
	}

	/**
	 * Shared by all three requests; only the action differs, AccessLicense for both license calls
	 * and Register for registration.
	 */
	private void request(@NotNull XmlService.Xml xml, @NotNull String requestAction) {
		xml.open("Request")
				.open("TransactionReference").element("CustomerContext", "Registration").close("TransactionReference")
				.element("RequestAction", requestAction)
				.close("Request");
	}

	private void address(@NotNull XmlService.Xml xml, @NotNull UPSAccount.UPSAccountAddress address, @NotNull String countryCode) {
		xml.open("Address")
				.element("AddressLine1", CoreUtil.trimmedText(address.getAddress1()))
				.element("AddressLine2", CoreUtil.trimmedText(address.getAddressApt()))
				.element("City", CoreUtil.trimmedText(address.getCity()))
				.element("StateProvinceCode", CoreUtil.trimmedText(address.getState()))
				.element("PostalCode", CoreUtil.trimmedText(address.getZip()))
				.element("CountryCode", countryCode)
				.close("Address");
	}

	@NotNull
	private static String developerLicenseNumber() throws UPSException {
		// The property is read on every call, so a value set after construction is used by the
		// next request.
		String number = System.getProperty("ups.developerLicenseNumber");
		if (number == null || number.isEmpty())
			throw new UPSException("No UPS developer license number is configured.", (String) null);
		return number;
	}
}
