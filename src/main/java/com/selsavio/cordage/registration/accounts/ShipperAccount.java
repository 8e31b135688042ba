package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An account at a carrier, used by a shipping module; these accounts are registered as services
 * of the licence.
 */
public abstract class ShipperAccount extends Account {

	public static final String TEST_MODE = "TEST_MODE";
	public static final String DEFAULT_PACKAGE_TYPE = "DEFAULT_PACKAGE_TYPE";
	/**
	 * Address lines are stored under this prefix plus the field, e.g. "CITY" becomes
	 * "ADDRESS_CITY"; readAddress and writeAddress must use the same field names.
	 */
	public static final String ADDRESS_PREFIX = "ADDRESS_";

	public ShipperAccount(AccountType accountType, ShippingModule module, ModuleConfiguration settings) {
		super(accountType, module, settings);
	}

	/**
	 * The constructor takes only a ShippingModule, so the cast holds for the module given there.
	 */
	public ShippingModule getShippingModule() {
		return (ShippingModule) getModule();
	}

	public boolean isTestMode() {
		// True only for "true" in any case; a missing setting reads as false.
		return Boolean.parseBoolean(getSetting(TEST_MODE));
	}

	public void setTestMode(boolean testMode) {
		setSetting(TEST_MODE, String.valueOf(testMode));
	}

	@Nullable
	public String getDefaultPackageType() {
		return getSetting(DEFAULT_PACKAGE_TYPE);
	}

	public void setDefaultPackageType(@Nullable String packageType) {
		setSetting(DEFAULT_PACKAGE_TYPE, packageType);
	}

	/**
	 * Fills the name, company, street, city, state, zip, country, phone and e-mail of an address
	 * with those the account is registered with.
	 */
	protected void readAddress(@NotNull AccountAddress address) {
		address.setNameFirst(addressSetting("NAME_FIRST"));
		address.setNameLast(addressSetting("NAME_LAST"));
		address.setCompany(addressSetting("COMPANY"));
		address.setAddress1(addressSetting("ADDRESS1"));
		address.setAddressApt(addressSetting("ADDRESS_APT"));
		address.setCity(addressSetting("CITY"));
		address.setState(addressSetting("STATE"));
		address.setZip(addressSetting("ZIP"));
		address.setCountryString(addressSetting("COUNTRY"));
		address.setPhone(addressSetting("PHONE"));
		address.setEmail(addressSetting("EMAIL"));
	}

	/**
	 * Keeps the name, company, street, city, state, zip, country, phone and e-mail of an address as
	 * those the account is registered with.
	 */
	protected void writeAddress(@NotNull OrderAddress address) {
		setAddressSetting("NAME_FIRST", address.getNameFirst());
		setAddressSetting("NAME_LAST", address.getNameLast());
		setAddressSetting("COMPANY", address.getCompany());
		setAddressSetting("ADDRESS1", address.getAddress1());
		setAddressSetting("ADDRESS_APT", address.getAddressApt());
		setAddressSetting("CITY", address.getCity());
		setAddressSetting("STATE", address.getState());
		setAddressSetting("ZIP", address.getZip());
		setAddressSetting("COUNTRY", address.getCountryString());
		setAddressSetting("PHONE", address.getPhone());
		setAddressSetting("EMAIL", address.getEmail());
	}

	@NotNull
	private DBString addressSetting(@NotNull String name) {
		return DBString.of(getSetting(ADDRESS_PREFIX + name));
	}

	/**
	 * Stores a line of the registered address, trimmed; an empty one is removed.
	 */
	protected void setAddressSetting(@NotNull String name, @Nullable Object value) {
		String text = CoreUtil.trimmedText(value);
		setSetting(ADDRESS_PREFIX + name, text.isEmpty() ? null : text);
	}
}
