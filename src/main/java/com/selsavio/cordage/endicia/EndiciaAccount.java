package com.selsavio.cordage.endicia;

import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.express1optin.Express1OptinSupport;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OriginDefinition;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Endicia account: its account number, pass phrase and label defaults are kept in the module
 * configuration; its postage balance is fetched from the label server and held while the program
 * runs.
 */
public class EndiciaAccount extends ShipperAccount implements ShipperPostageAccount, Express1OptinSupport {

	@NotNull
	public static final AccountType ENDICIA_ACCOUNT_TYPE = EndiciaAccountTypeFactoryProvider.getInstance().getEndiciaAccountTypeFactory()
			.makeAccountType("Endicia", Icons.endiciaSmallIcon, Icons.endiciaMediumIcon);

	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	public static final String PASS_PHRASE = "PASS_PHRASE";
	public static final String TEST_MODE = "TEST_MODE";
	public static final String DEFAULT_PACKAGE_TYPE = "DEFAULT_PACKAGE_TYPE";
	public static final String DEFAULT_SORT_TYPE = "DEFAULT_SORT_TYPE";
	public static final String DEFAULT_ENTRY_FACILITY = "DEFAULT_ENTRY_FACILITY";
	public static final String DEFAULT_PO_ZIP_CODE = "DEFAULT_PO_ZIP_CODE";
	public static final String HIDDEN_POSTAGE = "HIDDEN_POSTAGE";
	public static final String DELIVERY_CONFIRMATION = "DELIVERY_CONFIRMATION";
	public static final String USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES = "USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES";
	public static final String AUTO_BUY_POSTAGE = "AUTO_BUY_POSTAGE";
	public static final String AUTO_BUY_TRIGGER_AMOUNT = "AUTO_BUY_TRIGGER_AMOUNT";
	public static final String AUTO_BUY_REPURCHASE_AMOUNT = "AUTO_BUY_REPURCHASE_AMOUNT";

	public static final String DEFAULT_PACKAGE = "Parcel";

	@NotNull
	private volatile AccountState state = AccountState.NOT_AVAILABLE;
	@Nullable
	private volatile String stateErrorMessage;
	@NotNull
	private volatile DBMoney availablePostage = DBMoney.of();

	/**
	 * An account with no stored configuration, as used to try credentials before the account is
	 * added.
	 */
	public EndiciaAccount(@NotNull EndiciaShipModule module) {
		this(unsavedConfiguration(), module);
	}

	public EndiciaAccount(@NotNull ModuleConfiguration settings, @NotNull EndiciaShipModule module) {
		super(ENDICIA_ACCOUNT_TYPE, module, settings);
	}

	/**
	 * A configuration held in memory only.
	 */
	@NotNull
	private static ModuleConfiguration unsavedConfiguration() {
		final Map<String, String> values = new HashMap<String, String>();
		return new ModuleConfiguration() {
			@Nullable
			@Override
			public String get(@NotNull String name) {
				return values.get(name);
			}

			@Override
			public void put(@NotNull String name, @Nullable String value) {
				if (value == null) {
					values.remove(name);
				} else {
					values.put(name, value);
				}
			}
		};
	}

	@NotNull
	public EndiciaShipModule getShipModule() {
		return (EndiciaShipModule) getModule();
	}

	/**
	 * The Endicia account number.
	 */
	@Override
	@Nullable
	public String getUsername() {
		return getSetting(ACCOUNT_ID);
	}

	@Override
	public void setUsername(@Nullable String accountId) {
		String old = getUsername();
		setSetting(ACCOUNT_ID, accountId);
		propertyChangeSupport.firePropertyChange("username", old, accountId);
	}

	/**
	 * The pass phrase of the account.
	 */
	@Override
	@Nullable
	public String getPassword() {
		return getSetting(PASS_PHRASE);
	}

	@Override
	public void setPassword(@Nullable String passPhrase) {
		String old = getPassword();
		setSetting(PASS_PHRASE, passPhrase);
		propertyChangeSupport.firePropertyChange("password", old, passPhrase);
	}

	@Override
	public boolean isConfigured() {
		String accountId = getUsername();
		String passPhrase = getPassword();
		return accountId != null && !accountId.isEmpty() && passPhrase != null && !passPhrase.isEmpty();
	}

	/**
	 * Whether labels are made as samples, without postage being charged.
	 */
	public boolean isTestMode() {
		return Boolean.parseBoolean(getSetting(TEST_MODE));
	}

	public void setTestMode(boolean testMode) {
		setSetting(TEST_MODE, String.valueOf(testMode));
	}

	@Nullable
	public String getDefaultPackageType() {
		return getSetting(DEFAULT_PACKAGE_TYPE);
	}

	/**
	 * The default mailpiece shape, "Parcel" when none is set.
	 */
	@NotNull
	public String getEffectiveDefaultPackageType() {
		String type = getDefaultPackageType();
		return type != null && !type.isEmpty() ? type : DEFAULT_PACKAGE;
	}

	public void setDefaultPackageType(@Nullable String packageType) {
		setSetting(DEFAULT_PACKAGE_TYPE, packageType);
	}

	/**
	 * The sort level of presorted mail, single piece when none is set.
	 */
	@NotNull
	public DBString getDefaultSortType() {
		String sortType = getSetting(DEFAULT_SORT_TYPE);
		return DBString.of(sortType != null && !sortType.isEmpty() ? sortType : EndiciaShipper.DEFAULT_SORT_TYPE);
	}

	public void setDefaultSortType(@NotNull DBString sortType) {
		setSetting(DEFAULT_SORT_TYPE, sortType.isEmpty() ? null : sortType.toString());
	}

	/**
	 * The facility mail is entered at, "Other" when none is set.
	 */
	@NotNull
	public String getDefaultEntryFacility() {
		String facility = getSetting(DEFAULT_ENTRY_FACILITY);
		return facility != null && !facility.isEmpty() ? facility : EndiciaEntryFacility.Other.toString();
	}

	public void setDefaultEntryFacility(@Nullable String entryFacility) {
		setSetting(DEFAULT_ENTRY_FACILITY, entryFacility);
	}

	/**
	 * The zip code of the post office mail is entered at, as set for the account; unset when none
	 * is set.
	 */
	@NotNull
	public DBString getDefaultPoZipCode() {
		return DBString.of(getSetting(DEFAULT_PO_ZIP_CODE));
	}

	public void setDefaultPoZipCode(@NotNull DBString poZipCode) {
		setSetting(DEFAULT_PO_ZIP_CODE, poZipCode.isEmpty() ? null : poZipCode.toString());
	}

	/**
	 * The post office zip code used when the account sets none: the zip code of the active ship-from
	 * address.
	 */
	@NotNull
	public DBString getDefaultDefaultPoZipCode() {
		OriginDefinition origin = Preferences.getInstance().getActiveShipOrigin();
		return origin != null && origin.getAddress() != null ? origin.getAddress().getZip() : DBString.of();
	}

	/**
	 * The post office zip code of the account, or the default one.
	 */
	@NotNull
	public DBString getEffectivePoZipCode() {
		DBString zip = getDefaultPoZipCode();
		return zip.isEmpty() ? getDefaultDefaultPoZipCode() : zip;
	}

	/**
	 * Whether labels leave the postage amount off.
	 */
	public boolean isHiddenPostage() {
		return Boolean.parseBoolean(getSetting(HIDDEN_POSTAGE));
	}

	public void setHiddenPostage(boolean hidden) {
		setSetting(HIDDEN_POSTAGE, String.valueOf(hidden));
	}

	/**
	 * Whether packages get delivery confirmation when their box doesn't say otherwise.
	 */
	public boolean isDeliveryConfirmation() {
		return Boolean.parseBoolean(getSetting(DELIVERY_CONFIRMATION));
	}

	public void setDeliveryConfirmation(boolean deliveryConfirmation) {
		setSetting(DELIVERY_CONFIRMATION, String.valueOf(deliveryConfirmation));
	}

	@NotNull
	public DBBoolean isUseExpress1ForPriorityMailTypes() {
		return DBBoolean.of(getSetting(USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES));
	}

	public void setUseExpress1ForPriorityMailTypes(@NotNull DBBoolean value) {
		setSetting(USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES, value.isSet() ? String.valueOf(value.booleanValue()) : null);
	}

	public boolean isAutoBuyPostageEnabled() {
		return Boolean.parseBoolean(getSetting(AUTO_BUY_POSTAGE));
	}

	public void setAutoBuyPostageEnabled(boolean enabled) {
		setSetting(AUTO_BUY_POSTAGE, String.valueOf(enabled));
	}

	@NotNull
	public DBMoney getAutoBuyTriggerAmount() {
		return DBMoney.of(getSetting(AUTO_BUY_TRIGGER_AMOUNT));
	}

	public void setAutoBuyTriggerAmount(@NotNull DBMoney amount) {
		setSetting(AUTO_BUY_TRIGGER_AMOUNT, amount.isSet() ? amount.toString() : null);
	}

	@NotNull
	public DBMoney getAutoBuyRepurchaseAmount() {
		return DBMoney.of(getSetting(AUTO_BUY_REPURCHASE_AMOUNT));
	}

	public void setAutoBuyRepurchaseAmount(@NotNull DBMoney amount) {
		setSetting(AUTO_BUY_REPURCHASE_AMOUNT, amount.isSet() ? amount.toString() : null);
	}

	/**
	 * How far the account's postage balance is known.
	 */
	@NotNull
	public AccountState getState() {
		return state;
	}

	/**
	 * The error of the last failed fetch, null if the last fetch didn't fail.
	 */
	@Nullable
	public String getStateErrorMessage() {
		return stateErrorMessage;
	}

	/**
	 * Marks the postage balance as being fetched.
	 */
	public void setUpdating() {
		setState(AccountState.UPDATING, null);
	}

	/**
	 * Marks the last fetch as failed.
	 */
	public void setError(@Nullable String message) {
		setState(AccountState.ERROR, message);
	}

	/**
	 * Takes the postage balance the label server reported.
	 */
	public void setPostageBalance(@NotNull DBMoney balance) {
		setAvailablePostage(balance);
		setState(AccountState.AVAILABLE, null);
	}

	private void setState(@NotNull AccountState newState, @Nullable String errorMessage) {
		AccountState oldState = state;
		stateErrorMessage = errorMessage;
		state = newState;
		propertyChangeSupport.firePropertyChange("state", oldState, newState);
	}

	@NotNull
	public DBMoney getAvailablePostage() {
		return availablePostage;
	}

	private void setAvailablePostage(@NotNull DBMoney availablePostage) {
		DBMoney old = this.availablePostage;
		this.availablePostage = availablePostage;
		propertyChangeSupport.firePropertyChange("availablePostage", old, availablePostage);
	}

	@NotNull
	public String getAvailablePostageForDisplay() {
		switch (state) {
			case UPDATING:
				return "Updating...";
			case AVAILABLE:
				return availablePostage.isSet() ? "$" + availablePostage.toString() : "N/A";
			default:
				return "N/A";
		}
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Endicia";
	}
}
