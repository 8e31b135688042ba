package com.selsavio.cordage.fedex;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.AccountAddress;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.TaxIdType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A FedEx account: the account number, the web user and meter FedEx registered for it, the
 * address it was registered with, and the label defaults. In test mode the test account's number
 * and credentials are used.
 */
public class FedExAccount extends ShipperAccount {

	/**
	 * Setting names. ACCOUNT_NUMBER, USER_KEY, USER_PASSWORD and METER_NUMBER are read and written
	 * with TEST_PREFIX in test mode, e.g. TEST_METER_NUMBER.
	 */
	public static final String ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
	public static final String USER_KEY = "USER_KEY";
	public static final String USER_PASSWORD = "USER_PASSWORD";
	public static final String METER_NUMBER = "METER_NUMBER";
	public static final String TEST_PREFIX = "TEST_";
	public static final String SHIP_FROM_TAX_ID = "SHIP_FROM_TAX_ID";
	public static final String SHIP_FROM_TAX_ID_TYPE = "SHIP_FROM_TAX_ID_TYPE";
	public static final String SMART_POST_HUB_ID = "SMART_POST_HUB_ID";
	public static final String SMART_POST_ANCILLARY_ENDORSEMENT = "SMART_POST_ANCILLARY_ENDORSEMENT";
	public static final String USE_THIRD_PARTY_BILLING = "USE_THIRD_PARTY_BILLING";
	public static final String THIRD_PARTY_ACCOUNT = "THIRD_PARTY_ACCOUNT";
	public static final String THIRD_PARTY_COUNTRY = "THIRD_PARTY_COUNTRY";
	public static final String ADVANCE_ADDRESS_VALIDATION = "ADVANCE_ADDRESS_VALIDATION";
	public static final String MASKED_LABEL_DATA = "MASKED_LABEL_DATA";
	public static final String DEFAULT_ONE_RATE = "DEFAULT_ONE_RATE";

	/**
	 * The address an account is registered with; the account's own address writes every change
	 * made through updateFrom back to the account.
	 */
	public static class FedExAccountAddress extends AccountAddress {
		@Nullable
		private final FedExAccount account;

		/**
		 * An address tied to no account, so updateFrom only changes this object.
		 */
		public FedExAccountAddress() {
			this(null);
		}

		/**
		 * With an account given, updateFrom writes the address back to it.
		 */
		FedExAccountAddress(@Nullable FedExAccount account) {
			this.account = account;
		}

		/**
		 * Takes the name, company, street, city, state, zip, country, phone and e-mail of another
		 * address.
		 */
		public void updateFrom(@NotNull OrderAddress other) {
			// Copies first so that writeAddress stores the new values rather than the old ones.
			copyFrom(other);
			if (account != null)
				account.writeAddress(this);
		}
	}

	/**
	 * An account that isn't stored, which a registration is written to before the account is
	 * added.
	 */
	public FedExAccount(@NotNull FedExShipModule module) {
		this(new UnstoredConfiguration(), module);
	}

	public FedExAccount(@NotNull ModuleConfiguration settings, @NotNull FedExShipModule module) {
		super(module.getAccountType(), module, settings);
	}

	/** A setting of the account in use: the test account's in test mode. */
	@Nullable
	private String getCredentialSetting(@NotNull String name) {
		// Test mode uses its own set of names, so credentials entered in one mode never overwrite
		// those of the other.
		return getSetting(isTestMode() ? TEST_PREFIX + name : name);
	}

	private void setCredentialSetting(@NotNull String name, @Nullable String value) {
		setSetting(isTestMode() ? TEST_PREFIX + name : name, value);
	}

	@Nullable
	@Override
	public String getId() {
		// The id follows the mode in use, so it changes with test mode and is null until an
		// account number is set.
		return getAccountNumber();
	}

	@Nullable
	public String getAccountNumber() {
		return getCredentialSetting(ACCOUNT_NUMBER);
	}

	public void setAccountNumber(@Nullable String accountNumber) {
		setCredentialSetting(ACCOUNT_NUMBER, accountNumber);
	}

	/** @return the key of the web user FedEx registered */
	@Nullable
	@Override
	public String getUsername() {
		return getCredentialSetting(USER_KEY);
	}

	@Override
	public void setUsername(@Nullable String username) {
		setCredentialSetting(USER_KEY, username);
	}

	@Nullable
	@Override
	public String getPassword() {
		return getCredentialSetting(USER_PASSWORD);
	}

	@Override
	public void setPassword(@Nullable String password) {
		setCredentialSetting(USER_PASSWORD, password);
	}

	@Nullable
	public String getMeterNumber() {
		return getCredentialSetting(METER_NUMBER);
	}

	public void setMeterNumber(@Nullable String meterNumber) {
		setCredentialSetting(METER_NUMBER, meterNumber);
	}

	@Override
	public boolean isConfigured() {
		// All four credentials of the mode in use must be set. An account registered only in
		// production reads as unconfigured in test mode.
		return getAccountNumber() != null && getUsername() != null && getPassword() != null && getMeterNumber() != null;
	}

	/** @return the address the account is registered with; changes made through updateFrom are kept */
	@NotNull
	public FedExAccountAddress getAddress() {
		// Gives a fresh object on each call, tied to this account so that updateFrom is kept.
		FedExAccountAddress address = new FedExAccountAddress(this);
		readAddress(address);
		return address;
	}

	@NotNull
	public DBString getShipFromTaxId() {
		return DBString.of(getSetting(SHIP_FROM_TAX_ID));
	}

	public void setShipFromTaxId(@NotNull DBString taxId) {
		// An empty tax id is stored as no setting at all.
		setSetting(SHIP_FROM_TAX_ID, taxId.isEmpty() ? null : taxId.toString());
	}

	@Nullable
	public TaxIdType getShipFromTaxIdType() {
		String code = getSetting(SHIP_FROM_TAX_ID_TYPE);
		if (code == null)
			return null;
		// A stored code that getByCode rejects reads as no type, the same as no code stored.
		try {
			return TaxIdType.values.getByCode(DBString.of(code));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void setShipFromTaxIdType(@Nullable TaxIdType type) {
		setSetting(SHIP_FROM_TAX_ID_TYPE, type == null ? null : String.valueOf(type.getCode()));
	}

	@Nullable
	public String getSmartPostHubId() {
		return getSetting(SMART_POST_HUB_ID);
	}

	public void setSmartPostHubId(@Nullable String hubId) {
		// Trimmed; a null or blank value clears the setting. E.g. " 5531 " is stored as "5531".
		setSetting(SMART_POST_HUB_ID, hubId == null || hubId.trim().isEmpty() ? null : hubId.trim());
	}

	@Nullable
	public SmartPostAncillaryEndorsement getSmartPostAncillaryEndorsement() {
		return SmartPostAncillaryEndorsement.of(getSetting(SMART_POST_ANCILLARY_ENDORSEMENT));
	}

	/**
	 * @param endorsement the endorsement's text; a text that names none clears it
	 */
	public void setSmartPostAncillaryEndorsement(@Nullable String endorsement) {
		SmartPostAncillaryEndorsement e = SmartPostAncillaryEndorsement.of(endorsement);
		// Stored by enum name, so only text that SmartPostAncillaryEndorsement.of recognizes is
		// kept. Anything else clears the setting.
		setSetting(SMART_POST_ANCILLARY_ENDORSEMENT, e == null ? null : e.name());
	}

	public boolean isUseThirdPartyBilling() {
		// An unset value, or anything other than "true" in any letter case, reads as false.
		return Boolean.parseBoolean(getSetting(USE_THIRD_PARTY_BILLING));
	}

	public void setUseThirdPartyBilling(boolean use) {
		setSetting(USE_THIRD_PARTY_BILLING, String.valueOf(use));
	}

	@Nullable
	public String getThirdPartyAccount() {
		return getSetting(THIRD_PARTY_ACCOUNT);
	}

	public void setThirdPartyAccount(@Nullable String account) {
		setSetting(THIRD_PARTY_ACCOUNT, account);
	}

	/** @return the country of the third party account, empty when none is set */
	@NotNull
	public String getThirdPartyCountry() {
		String country = getSetting(THIRD_PARTY_COUNTRY);
		// Never null. The shipment code passes this straight to countryCode.
		return country != null ? country : "";
	}

	public void setThirdPartyCountry(@Nullable String country) {
		setSetting(THIRD_PARTY_COUNTRY, country);
	}

	public boolean isAdvanceAddressValidation() {
		return Boolean.parseBoolean(getSetting(ADVANCE_ADDRESS_VALIDATION));
	}

	public void setAdvanceAddressValidation(boolean validation) {
		setSetting(ADVANCE_ADDRESS_VALIDATION, String.valueOf(validation));
	}

	/** @return the data left off labels */
	@NotNull
	public MaskedLabelData[] getMaskedLabelData() {
		// Names are trimmed and matched exactly, in stored order. Unknown names are dropped and
		// duplicates are kept, e.g. "A, X, A" reads as [A, A] when only A exists.
		List<MaskedLabelData> list = new ArrayList<MaskedLabelData>();
		String value = getSetting(MASKED_LABEL_DATA);
		if (value != null)
			for (String name : value.split(","))
				for (MaskedLabelData d : MaskedLabelData.values())
					if (d.name().equals(name.trim()))
						list.add(d);
		return list.toArray(new MaskedLabelData[list.size()]);
	}

	public void setMaskedLabelData(@NotNull MaskedLabelData[] data) {
		StringBuilder value = new StringBuilder();
		for (MaskedLabelData d : data) {
			if (value.length() > 0)
				value.append(',');
			value.append(d.name());
		}
		// Stored as comma-separated names with no spaces. An empty array clears the setting.
		setSetting(MASKED_LABEL_DATA, value.length() > 0 ? value.toString() : null);
	}

	/** @return whether FedEx One Rate is used when an order doesn't say */
	@NotNull
	public DBBoolean getDefaultOneRate() {
		return DBBoolean.of(getSetting(DEFAULT_ONE_RATE));
	}

	public void setDefaultOneRate(@NotNull DBBoolean oneRate) {
		// Unset clears the setting so the default stays unchosen; otherwise "true" or "false" is
		// stored.
		setSetting(DEFAULT_ONE_RATE, oneRate.isSet() ? String.valueOf(oneRate.booleanValue()) : null);
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "FedEx";
	}
}
