package com.selsavio.cordage.endicia;

import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.AccountState;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.PostageAccount;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Endicia account: its account number, pass phrase and label defaults are kept in the module
 * configuration; its postage balance is fetched from the label server and held while the program
 * runs.
 */
public class EndiciaAccount extends PostageAccount {

	/**
	 * Built when the class first loads, so the Endicia account type factory must be set before
	 * then, or loading fails with the provider's IllegalStateException.
	 */
	@NotNull
	public static final AccountType ENDICIA_ACCOUNT_TYPE = EndiciaAccountTypeFactoryProvider.getInstance().getEndiciaAccountTypeFactory()
			.makeAccountType("Endicia", Icons.endiciaSmallIcon, Icons.endiciaMediumIcon);

	/**
	 * Keys of the account's module settings; stored accounts are found by them, so they must not
	 * change.
	 */
	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	public static final String PASS_PHRASE = "PASS_PHRASE";

	public static final String DEFAULT_PACKAGE = "Parcel";

	/**
	 * An account with no stored configuration, as used to try credentials before the account is
	 * added.
	 */
	public EndiciaAccount(@NotNull EndiciaShipModule module) {
		this(new UnstoredConfiguration(), module);
	}

	public EndiciaAccount(@NotNull ModuleConfiguration settings, @NotNull EndiciaShipModule module) {
		super(ENDICIA_ACCOUNT_TYPE, module, settings);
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
		// The old value is read before the setting changes, so listeners get both old and new.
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
		// The old value is read before the setting changes, so listeners get both old and new.
		String old = getPassword();
		setSetting(PASS_PHRASE, passPhrase);
		propertyChangeSupport.firePropertyChange("password", old, passPhrase);
	}

	/**
	 * The default mailpiece shape, "Parcel" when none is set.
	 */
	@NotNull
	public String getEffectiveDefaultPackageType() {
		String type = getDefaultPackageType();
		// Null and empty both count as unset.
		return type != null && !type.isEmpty() ? type : DEFAULT_PACKAGE;
	}

	/**
	 * The post office zip code of the account, or the default one.
	 */
	@NotNull
	public DBString getEffectivePoZipCode() {
		DBString zip = getDefaultPoZipCode();
		// An empty zip code falls back to the default one.
		return zip.isEmpty() ? getDefaultDefaultPoZipCode() : zip;
	}

	public void setHiddenPostage(boolean hidden) {
		// Stored as the text "true" or "false".
		setSetting(HIDDEN_POSTAGE, String.valueOf(hidden));
	}

	@NotNull
	public DBMoney getAutoBuyTriggerAmount() {
		return DBMoney.of(getSetting(AUTO_BUY_TRIGGER_AMOUNT));
	}

	public void setAutoBuyTriggerAmount(@NotNull DBMoney amount) {
		// An unset amount removes the setting instead of storing text for it.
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
	 * Takes the postage balance the label server reported.
	 */
	public void setPostageBalance(@NotNull DBMoney balance) {
		setAvailablePostage(balance);
		// Taking a balance also marks the account available.
		setState(AccountState.AVAILABLE, null);
	}

	@NotNull
	public String getAvailablePostageForDisplay() {
		DBMoney availablePostage = getAvailablePostage();
		// A balance is shown only while the account is available and the balance is set, with a
		// leading "$"; otherwise forDisplay gets null.
		return forDisplay(getState() == AccountState.AVAILABLE && availablePostage.isSet() ? "$" + availablePostage.toString() : null);
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Endicia";
	}
}
