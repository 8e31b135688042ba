package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.endicia.EndiciaEntryFacility;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.express1optin.Express1OptinSupport;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OriginDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A carrier account that buys postage in advance: its label defaults are kept in the module
 * configuration; its postage balance is fetched from the carrier and held while the program runs.
 */
public abstract class PostageAccount extends ShipperAccount implements ShipperPostageAccount, Express1OptinSupport {

	/**
	 * These values are the keys of the stored settings; changing one leaves values saved under the
	 * old key unread.
	 */
	public static final String HIDDEN_POSTAGE = "HIDDEN_POSTAGE";
	public static final String DELIVERY_CONFIRMATION = "DELIVERY_CONFIRMATION";
	public static final String USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES = "USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES";
	public static final String AUTO_BUY_POSTAGE = "AUTO_BUY_POSTAGE";
	public static final String AUTO_BUY_TRIGGER_AMOUNT = "AUTO_BUY_TRIGGER_AMOUNT";
	public static final String AUTO_BUY_REPURCHASE_AMOUNT = "AUTO_BUY_REPURCHASE_AMOUNT";
	public static final String DEFAULT_SORT_TYPE = "DEFAULT_SORT_TYPE";
	public static final String DEFAULT_ENTRY_FACILITY = "DEFAULT_ENTRY_FACILITY";
	public static final String DEFAULT_PO_ZIP_CODE = "DEFAULT_PO_ZIP_CODE";

	/**
	 * Volatile so a change made on one thread is seen by readers on others.
	 */
	@NotNull
	private volatile AccountState state = AccountState.NOT_AVAILABLE;
	@Nullable
	private volatile String stateErrorMessage;
	@NotNull
	private volatile DBMoney availablePostage = DBMoney.of();

	public PostageAccount(AccountType accountType, ShippingModule module, ModuleConfiguration settings) {
		super(accountType, module, settings);
	}

	@Override
	public boolean isConfigured() {
		String username = getUsername();
		String password = getPassword();
		// Both must be non-empty; a username or password of spaces only still counts as set.
		return username != null && !username.isEmpty() && password != null && !password.isEmpty();
	}

	/**
	 * Whether labels leave the postage amount off.
	 */
	public boolean isHiddenPostage() {
		// parseBoolean is true only for "true" in any case, so a missing setting reads as false.
		return Boolean.parseBoolean(getSetting(HIDDEN_POSTAGE));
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
		setBooleanSetting(USE_EXPRESS1_FOR_PRIORITY_MAIL_TYPES, value);
	}

	/**
	 * Stores a choice; an unset one is removed.
	 */
	protected void setBooleanSetting(@NotNull String name, @NotNull DBBoolean value) {
		// An unset choice is not the same as false: it removes the setting instead of storing
		// "false".
		setSetting(name, value.isSet() ? String.valueOf(value.booleanValue()) : null);
	}

	public boolean isAutoBuyPostageEnabled() {
		return Boolean.parseBoolean(getSetting(AUTO_BUY_POSTAGE));
	}

	public void setAutoBuyPostageEnabled(boolean enabled) {
		setSetting(AUTO_BUY_POSTAGE, String.valueOf(enabled));
	}

	/**
	 * The sort level of presorted mail, single piece when none is set.
	 */
	@NotNull
	public DBString getDefaultSortType() {
		String sortType = getSetting(DEFAULT_SORT_TYPE);
		// An empty stored value counts as unset, so "" reads as EndiciaShipper.DEFAULT_SORT_TYPE.
		return DBString.of(sortType != null && !sortType.isEmpty() ? sortType : EndiciaShipper.DEFAULT_SORT_TYPE);
	}

	public void setDefaultSortType(@NotNull DBString sortType) {
		// An empty value is removed so the getter falls back to the default.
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
		// Stored as given; an empty string still reads back as Other.
		setSetting(DEFAULT_ENTRY_FACILITY, entryFacility);
	}

	/**
	 * The zip code of the post office mail is entered at, as set for the account; unset when none
	 * is set.
	 */
	@NotNull
	public DBString getDefaultPoZipCode() {
		// No fallback here; getDefaultDefaultPoZipCode gives the ship-from zip separately.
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
		// Empty when there is no active ship origin or it has no address.
		return origin != null && origin.getAddress() != null ? origin.getAddress().getZip() : DBString.of();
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
	 * Marks the account's remote values as being fetched.
	 */
	public void setUpdating() {
		// Also clears the message of an earlier error.
		setState(AccountState.UPDATING, null);
	}

	/**
	 * Marks the last fetch as failed.
	 */
	public void setError(@Nullable String message) {
		setState(AccountState.ERROR, message);
	}

	protected void setState(@NotNull AccountState newState, @Nullable String errorMessage) {
		AccountState oldState = state;
		// The message is written before the state, so a reader that sees the new state also sees
		// its message.
		stateErrorMessage = errorMessage;
		state = newState;
		propertyChangeSupport.firePropertyChange("state", oldState, newState);
	}

	@NotNull
	public DBMoney getAvailablePostage() {
		return availablePostage;
	}

	public void setAvailablePostage(@NotNull DBMoney availablePostage) {
		DBMoney old = this.availablePostage;
		this.availablePostage = availablePostage;
		// Listeners get the old and the new balance under "availablePostage".
		propertyChangeSupport.firePropertyChange("availablePostage", old, availablePostage);
	}

	/**
	 * A value fetched from the carrier as shown to the user: while it's being fetched, or when it
	 * isn't known, a word that says so.
	 */
	@NotNull
	protected String forDisplay(@Nullable String value) {
		// Only AVAILABLE shows the value; NOT_AVAILABLE, ERROR and any other state show "N/A" even
		// when a value is held.
		switch (state) {
			case UPDATING:
				return "Updating...";
			case AVAILABLE:
				return value != null ? value : "N/A";
			default:
				return "N/A";
		}
	}
}
