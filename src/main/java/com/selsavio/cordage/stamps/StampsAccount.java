package com.selsavio.cordage.stamps;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.express1optin.Express1OptinSupport;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBMoney;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Stamps.com account: its credentials and label defaults are kept in the module configuration;
 * its meter number and postage balance are fetched from the web service and held while the
 * program runs.
 */
public class StampsAccount extends ShipperAccount implements ShipperPostageAccount, Express1OptinSupport {

	public static final String TEST_MODE = "TEST_MODE";
	public static final String DEFAULT_PACKAGE_TYPE = "DEFAULT_PACKAGE_TYPE";
	public static final String HIDDEN_POSTAGE = "HIDDEN_POSTAGE";
	public static final String DELIVERY_CONFIRMATION = "DELIVERY_CONFIRMATION";
	public static final String STRICT_ADDRESS_VALIDATION = "STRICT_ADDRESS_VALIDATION";
	public static final String USE_CUBIC_PRICING_TESTING_INTEGRATION_ID = "USE_CUBIC_PRICING_TESTING_INTEGRATION_ID";
	public static final String CUSTOM_FORMS_FOLDER = "CUSTOM_FORMS_FOLDER";
	public static final String SHIP_NOTIFY_RECIPIENT = "SHIP_NOTIFY_RECIPIENT";
	public static final String SHIP_NOTIFY_SHIPPER = "SHIP_NOTIFY_SHIPPER";
	public static final String DELIVERY_NOTIFY_SHIPPER = "DELIVERY_NOTIFY_SHIPPER";
	public static final String USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES = "USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES";
	public static final String AUTO_BUY_POSTAGE = "AUTO_BUY_POSTAGE";
	public static final String AUTO_BUY_TRIGGER_AMOUNT = "AUTO_BUY_TRIGGER_AMOUNT";
	public static final String AUTO_BUY_REPURCHASE_AMOUNT = "AUTO_BUY_REPURCHASE_AMOUNT";

	public static final String DEFAULT_PACKAGE = "Package";

	@NotNull
	private volatile AccountState state = AccountState.NOT_AVAILABLE;
	@Nullable
	private volatile String stateErrorMessage;
	@Nullable
	private volatile String meterNumber;
	@NotNull
	private volatile DBMoney availablePostage = DBMoney.of();
	@NotNull
	private volatile DBMoney controlTotal = DBMoney.of();

	/**
	 * An account that isn't stored, for trying credentials before an account is added.
	 */
	public StampsAccount(@NotNull StampsShipModule module) {
		this(new UnstoredConfiguration(), module);
	}

	public StampsAccount(@NotNull ModuleConfiguration settings, @NotNull StampsShipModule module) {
		super(module.getAccountType(), module, settings);
	}

	/** @return the module of the account */
	@NotNull
	public StampsShipModule getShipModule() {
		return (StampsShipModule) getModule();
	}

	@Override
	public void setUsername(@Nullable String username) {
		String old = getUsername();
		super.setUsername(username);
		propertyChangeSupport.firePropertyChange("username", old, username);
	}

	@Override
	public void setPassword(@Nullable String password) {
		String old = getPassword();
		super.setPassword(password);
		propertyChangeSupport.firePropertyChange("password", old, password);
	}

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

	/** @return the default package type, "Package" when none is set */
	@NotNull
	public String getEffectiveDefaultPackageType() {
		String type = getDefaultPackageType();
		return type != null && !type.isEmpty() ? type : DEFAULT_PACKAGE;
	}

	public void setDefaultPackageType(@Nullable String packageType) {
		setSetting(DEFAULT_PACKAGE_TYPE, packageType);
	}

	/** Whether labels leave the postage amount off. */
	public boolean isHiddenPostage() {
		return Boolean.parseBoolean(getSetting(HIDDEN_POSTAGE));
	}

	public void setStealthPostage(boolean hidden) {
		setSetting(HIDDEN_POSTAGE, String.valueOf(hidden));
	}

	/** Whether packages get delivery confirmation when their box doesn't say otherwise. */
	public boolean isDeliveryConfirmation() {
		return Boolean.parseBoolean(getSetting(DELIVERY_CONFIRMATION));
	}

	public void setDeliveryConfirmation(boolean deliveryConfirmation) {
		setSetting(DELIVERY_CONFIRMATION, String.valueOf(deliveryConfirmation));
	}

	/** Whether labels are refused for addresses the web service can't match exactly. */
	public boolean isStrictAddressValidation() {
		return Boolean.parseBoolean(getSetting(STRICT_ADDRESS_VALIDATION));
	}

	public void setStrictAddressValidation(boolean strict) {
		setSetting(STRICT_ADDRESS_VALIDATION, String.valueOf(strict));
	}

	/** Whether every request uses the integration id for cubic pricing. */
	public boolean isUSeCubicPricingTestingIntegrationId() {
		return Boolean.parseBoolean(getSetting(USE_CUBIC_PRICING_TESTING_INTEGRATION_ID));
	}

	public void setUSeCubicPricingTestingIntegrationId(boolean use) {
		setSetting(USE_CUBIC_PRICING_TESTING_INTEGRATION_ID, String.valueOf(use));
	}

	/** @return the folder forms are saved in, null when none is set */
	@Nullable
	public String getEffectiveCustomFormsFolder() {
		String folder = getSetting(CUSTOM_FORMS_FOLDER);
		return folder != null && !folder.trim().isEmpty() ? folder : null;
	}

	public void setCustomFormsFolder(@Nullable String folder) {
		setSetting(CUSTOM_FORMS_FOLDER, folder);
	}

	@NotNull
	public DBBoolean isShipNotifyRecipient() {
		return DBBoolean.of(getSetting(SHIP_NOTIFY_RECIPIENT));
	}

	public void setShipNotifyRecipient(@NotNull DBBoolean value) {
		setBooleanSetting(SHIP_NOTIFY_RECIPIENT, value);
	}

	@NotNull
	public DBBoolean isShipNotifyShipper() {
		return DBBoolean.of(getSetting(SHIP_NOTIFY_SHIPPER));
	}

	public void setShipNotifyShipper(@NotNull DBBoolean value) {
		setBooleanSetting(SHIP_NOTIFY_SHIPPER, value);
	}

	@NotNull
	public DBBoolean isDeliveryNotifyShipper() {
		return DBBoolean.of(getSetting(DELIVERY_NOTIFY_SHIPPER));
	}

	public void setDeliveryNotifyShipper(@NotNull DBBoolean value) {
		setBooleanSetting(DELIVERY_NOTIFY_SHIPPER, value);
	}

	@NotNull
	public DBBoolean isUseExpress1ForPriorityMailTypes() {
		return DBBoolean.of(getSetting(USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES));
	}

	public void setUseExpress1ForPriorityMailTypes(@NotNull DBBoolean value) {
		setBooleanSetting(USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES, value);
	}

	private void setBooleanSetting(@NotNull String name, @NotNull DBBoolean value) {
		setSetting(name, value.isSet() ? String.valueOf(value.booleanValue()) : null);
	}

	public boolean isAutoBuyPostageEnabled() {
		return Boolean.parseBoolean(getSetting(AUTO_BUY_POSTAGE));
	}

	public void setAutoBuyPostageEnabled(boolean enabled) {
		setSetting(AUTO_BUY_POSTAGE, String.valueOf(enabled));
	}

	@NotNull
	public DBMoney getAutoBuyTriggerAmount() {
		return DBMoney.of(getSetting(AUTO_BUY_TRIGGER_AMOUNT), "USD");
	}

	public void setAutoBuyTriggerAmount(@NotNull DBMoney amount) {
		setSetting(AUTO_BUY_TRIGGER_AMOUNT, amount.isSet() ? amount.getAmountString() : null);
	}

	@NotNull
	public DBMoney getAutoBuyRepurchaseAmount() {
		return DBMoney.of(getSetting(AUTO_BUY_REPURCHASE_AMOUNT), "USD");
	}

	public void setAutoBuyRepurchaseAmount(@NotNull DBMoney amount) {
		setSetting(AUTO_BUY_REPURCHASE_AMOUNT, amount.isSet() ? amount.getAmountString() : null);
	}

	@Override
	public boolean isConfigured() {
		String username = getUsername();
		String password = getPassword();
		return username != null && !username.isEmpty() && password != null && !password.isEmpty();
	}

	/** @return how far the account's meter number and balance are known */
	@NotNull
	public AccountState getState() {
		return state;
	}

	/** @return the error of the last failed fetch, null if the last fetch didn't fail */
	@Nullable
	public String getStateErrorMessage() {
		return stateErrorMessage;
	}

	/**
	 * Marks the account's remote values as being fetched.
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
	 * Takes the values the web service reported for the account.
	 */
	public void setAccountInfo(@Nullable String meterNumber, @NotNull DBMoney availablePostage, @NotNull DBMoney controlTotal) {
		this.meterNumber = meterNumber;
		this.controlTotal = controlTotal;
		setAvailablePostage(availablePostage);
		setState(AccountState.AVAILABLE, null);
	}

	private void setState(@NotNull AccountState newState, @Nullable String errorMessage) {
		AccountState oldState = state;
		stateErrorMessage = errorMessage;
		state = newState;
		propertyChangeSupport.firePropertyChange("state", oldState, newState);
	}

	@Nullable
	public String getMeterNumber() {
		return meterNumber;
	}

	public void setAvailablePostage(@NotNull DBMoney availablePostage) {
		DBMoney old = this.availablePostage;
		this.availablePostage = availablePostage;
		propertyChangeSupport.firePropertyChange("availablePostage", old, availablePostage);
	}

	/** @return the control total the web service last reported, needed to buy postage */
	@NotNull
	public DBMoney getControlTotal() {
		return controlTotal;
	}

	@NotNull
	public String getAvailablePostageForDisplay() {
		return forDisplay(state == AccountState.AVAILABLE && availablePostage.isSet() ? availablePostage.toMonetaryString() : null);
	}

	@NotNull
	public String getMeterNumberForDisplay() {
		return forDisplay(state == AccountState.AVAILABLE ? meterNumber : null);
	}

	@NotNull
	private String forDisplay(@Nullable String value) {
		switch (state) {
			case UPDATING:
				return "Updating...";
			case AVAILABLE:
				return value != null ? value : "N/A";
			default:
				return "N/A";
		}
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Stamps.com";
	}
	/**
	 * The settings of an account that isn't stored, kept in memory.
	 */
	private static class UnstoredConfiguration extends ModuleConfiguration {
		@NotNull
		private final Map<String, String> values = new HashMap<String, String>();

		@Nullable
		@Override
		public String get(@NotNull String name) {
			return values.get(name);
		}

		@Override
		public void put(@NotNull String name, @Nullable String value) {
			if (value == null)
				values.remove(name);
			else
				values.put(name, value);
		}
	}
}
