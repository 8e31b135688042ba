package com.selsavio.cordage.stamps;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.registration.accounts.PostageAccount;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Stamps.com account: its credentials and label defaults are kept in the module configuration;
 * its meter number and postage balance are fetched from the web service and held while the
 * program runs.
 */
public class StampsAccount extends PostageAccount {

	public static final String STRICT_ADDRESS_VALIDATION = "STRICT_ADDRESS_VALIDATION";
	public static final String USE_CUBIC_PRICING_TESTING_INTEGRATION_ID = "USE_CUBIC_PRICING_TESTING_INTEGRATION_ID";
	public static final String CUSTOM_FORMS_FOLDER = "CUSTOM_FORMS_FOLDER";
	public static final String SHIP_NOTIFY_RECIPIENT = "SHIP_NOTIFY_RECIPIENT";
	public static final String SHIP_NOTIFY_SHIPPER = "SHIP_NOTIFY_SHIPPER";
	public static final String DELIVERY_NOTIFY_SHIPPER = "DELIVERY_NOTIFY_SHIPPER";

	public static final String DEFAULT_PACKAGE = "Package";

	/**
	 * Volatile because the meter number task writes these fields on its own thread and the UI
	 * reads them.
	 */
	@Nullable
	private volatile String meterNumber;
	@NotNull
	private volatile DBMoney controlTotal = DBMoney.of();

	/**
	 * An account that isn't stored, for trying credentials before an account is added.
	 */
	public StampsAccount(@NotNull StampsShipModule module) {
		// The settings of this account go to an UnstoredConfiguration rather than a stored one.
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
		// The old value is read before the change so listeners get both values.
		// PropertyChangeSupport fires nothing when they are equal.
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

	/** @return the default package type, "Package" when none is set */
	@NotNull
	public String getEffectiveDefaultPackageType() {
		String type = getDefaultPackageType();
		// Null or empty gives "Package". A value of spaces only is kept as it is.
		return type != null && !type.isEmpty() ? type : DEFAULT_PACKAGE;
	}

	public void setStealthPostage(boolean hidden) {
		// Stored as "true" or "false" under the key the base class defines.
		setSetting(HIDDEN_POSTAGE, String.valueOf(hidden));
	}

	/** Whether labels are refused for addresses the web service can't match exactly. */
	public boolean isStrictAddressValidation() {
		// Unset or anything but "true" in any case reads as false, so strict validation is off by
		// default.
		return Boolean.parseBoolean(getSetting(STRICT_ADDRESS_VALIDATION));
	}

	public void setStrictAddressValidation(boolean strict) {
		setSetting(STRICT_ADDRESS_VALIDATION, String.valueOf(strict));
	}

	/** Whether every request uses the integration id for cubic pricing. */
	public boolean isUSeCubicPricingTestingIntegrationId() {
		// Unset reads as false. The web service client then uses cubic pricing only for cubic
		// services.
		return Boolean.parseBoolean(getSetting(USE_CUBIC_PRICING_TESTING_INTEGRATION_ID));
	}

	public void setUSeCubicPricingTestingIntegrationId(boolean use) {
		setSetting(USE_CUBIC_PRICING_TESTING_INTEGRATION_ID, String.valueOf(use));
	}

	/** @return the folder forms are saved in, null when none is set */
	@Nullable
	public String getEffectiveCustomFormsFolder() {
		String folder = getSetting(CUSTOM_FORMS_FOLDER);
		// A blank setting counts as none. Otherwise the value comes back untrimmed.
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
	public DBMoney getAutoBuyTriggerAmount() {
		// Stored as a bare amount and read back as USD. An unset amount removes the setting.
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

	/**
	 * Takes the values the web service reported for the account.
	 */
	public void setAccountInfo(@Nullable String meterNumber, @NotNull DBMoney availablePostage, @NotNull DBMoney controlTotal) {
		// Both values are set before the state becomes AVAILABLE, which the display getters check
		// before showing them.
		this.meterNumber = meterNumber;
		this.controlTotal = controlTotal;
		setAvailablePostage(availablePostage);
		setState(AccountState.AVAILABLE, null);
	}

	@Nullable
	public String getMeterNumber() {
		return meterNumber;
	}

	/** @return the control total the web service last reported, needed to buy postage */
	@NotNull
	public DBMoney getControlTotal() {
		// Unset until a balance fetch succeeds. purchasePostage fetches the balance first so this
		// is current.
		return controlTotal;
	}

	@NotNull
	public String getAvailablePostageForDisplay() {
		DBMoney availablePostage = getAvailablePostage();
		// Balance and meter number are shown only while the account is available. Otherwise
		// forDisplay is given null.
		return forDisplay(getState() == AccountState.AVAILABLE && availablePostage.isSet() ? availablePostage.toMonetaryString() : null);
	}

	@NotNull
	public String getMeterNumberForDisplay() {
		return forDisplay(getState() == AccountState.AVAILABLE ? meterNumber : null);
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Stamps.com";
	}
}
