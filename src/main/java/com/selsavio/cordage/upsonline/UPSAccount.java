package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.AccountAddress;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.upsonline.ws.CustomerClassification;
import com.selsavio.cordage.upsonline.ws.PickupType;
import com.selsavio.cordage.upsonline.ws.registration.RegistrationService;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UPS account: the shipper number, the UPS user and access license registered for it, the
 * address it was registered with, and the shipping defaults.
 */
public class UPSAccount extends ShipperAccount {

	/**
	 * Keys of the account's settings. Changing a value makes settings saved under the old key
	 * unreadable through these accessors.
	 */
	public static final String ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
	public static final String USER_ID = "USER_ID";
	public static final String PASSWORD = "PASSWORD";
	public static final String ACCESS_LICENSE_NUMBER = "ACCESS_LICENSE_NUMBER";
	public static final String ADDRESS_VALIDATION = "ADDRESS_VALIDATION";
	public static final String THIRD_PARTY_BILLING = "THIRD_PARTY_BILLING";
	public static final String THIRD_PARTY_ACCOUNT_NUM = "THIRD_PARTY_ACCOUNT_NUM";
	public static final String THIRD_PARTY_ZIP_CODE = "THIRD_PARTY_ZIP_CODE";
	public static final String THIRD_PARTY_COUNTRY_CODE = "THIRD_PARTY_COUNTRY_CODE";
	public static final String PICKUP_TYPE = "PICKUP_TYPE";
	public static final String CUSTOMER_CLASSIFICATION = "CUSTOMER_CLASSIFICATION";
	public static final String NOTIFY_SHIPPER = "NOTIFY_SHIPPER";
	public static final String NOTIFY_RECIPIENT = "NOTIFY_RECIPIENT";
	public static final String USPS_ENDORSEMENT_SERVICE = "USPS_ENDORSEMENT_SERVICE";
	public static final String AUTHENTICATED = "AUTHENTICATED";
	public static final String COST_CENTER = "COST_CENTER";
	public static final String IMPORT_COST_CENTER = "IMPORT_COST_CENTER";
	public static final String COST_CENTER_IMPORT_FIELD_NAME = "COST_CENTER_IMPORT_FIELD_NAME";

	/**
	 * An address with the company's web site and the contact's title, which UPS registration
	 * takes besides the usual lines.
	 */
	public static class UPSAccountAddress extends AccountAddress {
		@Nullable
		private String companyUrl;
		@Nullable
		private String title;

		public UPSAccountAddress() {
		}

		/**
		 * A copy of the name, company, street, city, state, zip, country, phone and e-mail of an
		 * address.
		 */
		public UPSAccountAddress(@NotNull OrderAddress address) {
			// The URL and title stay null; only the usual address lines are copied.
			copyFrom(address);
		}

		@Nullable
		public String getCompanyUrl() {
			return companyUrl;
		}

		public void setCompanyUrl(@Nullable String companyUrl) {
			this.companyUrl = companyUrl;
		}

		@Nullable
		public String getTitle() {
			return title;
		}

		public void setTitle(@Nullable String title) {
			this.title = title;
		}
	}

	/**
	 * A recent UPS invoice of the account, with which UPS verifies the account for negotiated
	 * rates.
	 */
	public static class InvoiceData {
		@NotNull public final String invoiceNumber;
		@NotNull public final String invoiceDate;
		@NotNull public final String invoiceAmount;
		@NotNull public final String controlId;

		public InvoiceData(@NotNull String invoiceNumber, @NotNull String invoiceDate, @NotNull String invoiceAmount,
		                   @NotNull String controlId) {
			this.invoiceNumber = invoiceNumber;
			this.invoiceDate = invoiceDate;
			this.invoiceAmount = invoiceAmount;
			this.controlId = controlId;
		}
	}

	public UPSAccount(@NotNull ModuleConfiguration settings, @NotNull UPSOnlineShipModule module) {
		super(module.getAccountType(), module, settings);
	}

	@Nullable
	@Override
	public String getId() {
		// The account number is the id, so it is null until one is set.
		return getAccountNumber();
	}

	@Nullable
	public String getAccountNumber() {
		return getSetting(ACCOUNT_NUMBER);
	}

	public void setAccountNumber(@Nullable String accountNumber) {
		setSetting(ACCOUNT_NUMBER, accountNumber);
	}

	/** @return the id of the UPS user registered for the account */
	@Nullable
	@Override
	public String getUsername() {
		return getSetting(USER_ID);
	}

	@Override
	public void setUsername(@Nullable String username) {
		setSetting(USER_ID, username);
	}

	@Nullable
	@Override
	public String getPassword() {
		return getSetting(PASSWORD);
	}

	@Override
	public void setPassword(@Nullable String password) {
		setSetting(PASSWORD, password);
	}

	@Nullable
	public String getAccessLicenseNumber() {
		return getSetting(ACCESS_LICENSE_NUMBER);
	}

	public void setAccessLicenseNumber(@Nullable String accessLicenseNumber) {
		setSetting(ACCESS_LICENSE_NUMBER, accessLicenseNumber);
	}

	@Override
	public boolean isConfigured() {
		// All four must be set. Empty strings still count as set.
		return getAccountNumber() != null && getUsername() != null && getPassword() != null && getAccessLicenseNumber() != null;
	}

	/** @return the address the account is registered with */
	@NotNull
	public UPSAccountAddress getAddress() {
		UPSAccountAddress address = new UPSAccountAddress();
		readAddress(address);
		// These are read with the same suffixes that setAddress writes with setAddressSetting.
		address.setCompanyUrl(getSetting(ADDRESS_PREFIX + "COMPANY_URL"));
		address.setTitle(getSetting(ADDRESS_PREFIX + "TITLE"));
		return address;
	}

	/**
	 * Keeps the address as the one the account is registered with.
	 */
	public void setAddress(@NotNull UPSAccountAddress address) {
		writeAddress(address);
		setAddressSetting("COMPANY_URL", address.getCompanyUrl());
		setAddressSetting("TITLE", address.getTitle());
	}

	/** @return the ISO code of the country of an address */
	@NotNull
	static String countryCode(@NotNull OrderAddress address) {
		// A missing country gives "". When guess finds no country, the text is passed on as it is.
		String country = address.getCountryString() == null ? "" : address.getCountryString().toString();
		ISOCountry c = ISOCountry.guess(country);
		return c != null ? c.getAlpha2Code() : country;
	}

	/** Whether UPS checks the shipping address before a label is made. */
	public boolean isAddressValidation() {
		// An unset flag reads as false, like any text other than "true".
		return Boolean.parseBoolean(getSetting(ADDRESS_VALIDATION));
	}

	public void setAddressValidation(boolean validation) {
		setSetting(ADDRESS_VALIDATION, String.valueOf(validation));
	}

	public boolean isThirdPartyBilling() {
		return Boolean.parseBoolean(getSetting(THIRD_PARTY_BILLING));
	}

	public void setThirdPartyBilling(boolean thirdPartyBilling) {
		setSetting(THIRD_PARTY_BILLING, String.valueOf(thirdPartyBilling));
	}

	@Nullable
	public String getThirdPartyAccountNum() {
		return getSetting(THIRD_PARTY_ACCOUNT_NUM);
	}

	public void setThirdPartyAccountNum(@Nullable String accountNum) {
		setSetting(THIRD_PARTY_ACCOUNT_NUM, accountNum);
	}

	@Nullable
	public String getThirdPartyZipCode() {
		return getSetting(THIRD_PARTY_ZIP_CODE);
	}

	public void setThirdPartyZipCode(@Nullable String zipCode) {
		setSetting(THIRD_PARTY_ZIP_CODE, zipCode);
	}

	@Nullable
	public String getThirdPartyCountryCode() {
		return getSetting(THIRD_PARTY_COUNTRY_CODE);
	}

	public void setThirdPartyCountryCode(@Nullable String countryCode) {
		setSetting(THIRD_PARTY_COUNTRY_CODE, countryCode);
	}

	/** @return the name of the pickup type */
	@NotNull
	public DBString getPickupType() {
		return DBString.of(getSetting(PICKUP_TYPE));
	}

	public void setPickupType(@NotNull DBString pickupType) {
		// A name PickupType does not know clears the setting instead of being stored.
		setSetting(PICKUP_TYPE, PickupType.byName(pickupType.toString()) != null ? pickupType.toString() : null);
	}

	/** @return the name of the customer classification */
	@NotNull
	public DBString getCustomerClassification() {
		return DBString.of(getSetting(CUSTOMER_CLASSIFICATION));
	}

	public void setCustomerClassification(@NotNull DBString classification) {
		// A name CustomerClassification does not know clears the setting instead of being stored.
		setSetting(CUSTOMER_CLASSIFICATION,
				CustomerClassification.byName(classification.toString()) != null ? classification.toString() : null);
	}

	/** Whether UPS e-mails the shipper about the shipment. */
	public boolean isNotifyShipper() {
		return Boolean.parseBoolean(getSetting(NOTIFY_SHIPPER));
	}

	public void setNotifyShipper(boolean notify) {
		setSetting(NOTIFY_SHIPPER, String.valueOf(notify));
	}

	/** Whether UPS e-mails the recipient about the shipment. */
	public boolean isNotifyRecipient() {
		return Boolean.parseBoolean(getSetting(NOTIFY_RECIPIENT));
	}

	public void setNotifyRecipient(boolean notify) {
		setSetting(NOTIFY_RECIPIENT, String.valueOf(notify));
	}

	/** @return the endorsement of SurePost and Mail Innovations packages; no service when none is set */
	@NotNull
	public USPSEndorsementService getUSPSEndorsementService() {
		String code = getSetting(USPS_ENDORSEMENT_SERVICE);
		// Matched on the code's text. An unset or unknown code gives NO_SERVICE_SELECTED, and
		// setting null clears it.
		if (code != null)
			for (Object service : USPSEndorsementService.services.array())
				if (code.equals(String.valueOf(((USPSEndorsementService) service).getCode())))
					return (USPSEndorsementService) service;
		return USPSEndorsementService.NO_SERVICE_SELECTED;
	}

	public void setUSPSEndorsementService(@Nullable USPSEndorsementService service) {
		setSetting(USPS_ENDORSEMENT_SERVICE, service == null ? null : String.valueOf(service.getCode()));
	}

	/** Whether UPS verified the account for negotiated rates. */
	public boolean isAuthenticated() {
		return Boolean.parseBoolean(getSetting(AUTHENTICATED));
	}

	public void setAuthenticated(boolean authenticated) {
		// The old value is read before writing, so listeners get the real change.
		// PropertyChangeSupport sends no event when the value is the same.
		boolean old = isAuthenticated();
		setSetting(AUTHENTICATED, String.valueOf(authenticated));
		propertyChangeSupport.firePropertyChange("authenticated", old, authenticated);
	}

	/**
	 * Sends a recent invoice of the account to UPS, which verifies the account for negotiated rates
	 * with it.
	 */
	@NotNull
	public RegistrationService.RegisterResult updateAccountWithInvoiceData(@NotNull InvoiceData invoiceData) throws UPSException {
		String accessLicenseNumber = getAccessLicenseNumber();
		String userId = getUsername();
		String password = getPassword();
		String accountNumber = getAccountNumber();
		// All four credentials are checked before anything is sent to UPS.
		if (accessLicenseNumber == null || userId == null || password == null || accountNumber == null)
			throw new UPSException("The account is not registered with UPS.", (String) null);
		UPSAccountAddress address = getAddress();
		// The country goes as the ISO code from countryCode, not as the stored text.
		return new RegistrationService(isTestEnvironment()).register(accessLicenseNumber, userId, password, address,
				countryCode(address), accountNumber, invoiceData);
	}

	/** @return the cost center billed for the shipments; empty when none is set */
	@NotNull
	public String getCostCenter() {
		String costCenter = getSetting(COST_CENTER);
		// Unset reads as "", and setting "" stores null, so empty and unset are the same.
		return costCenter != null ? costCenter : "";
	}

	public void setCostCenter(@Nullable String costCenter) {
		setSetting(COST_CENTER, costCenter == null || costCenter.isEmpty() ? null : costCenter);
	}

	/** Whether the cost center is read from a custom field of each order instead. */
	public boolean getImportCostCenter() {
		return Boolean.parseBoolean(getSetting(IMPORT_COST_CENTER));
	}

	public void setImportCostCenter(boolean importCostCenter) {
		setSetting(IMPORT_COST_CENTER, String.valueOf(importCostCenter));
	}

	/** @return the name of the custom field the cost center is read from */
	@Nullable
	public String getCostCenterImportFieldName() {
		return getSetting(COST_CENTER_IMPORT_FIELD_NAME);
	}

	public void setCostCenterImportFieldName(@Nullable String fieldName) {
		// An empty name is stored as null, so it reads back as unset.
		setSetting(COST_CENTER_IMPORT_FIELD_NAME, fieldName == null || fieldName.isEmpty() ? null : fieldName);
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "UPS";
	}
}
