package com.selsavio.cordage.express1;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.endicia.EndiciaEntryFacility;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.express1.ws.Environment;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OriginDefinition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An Express 1 account. Express 1 serves its customers through the Stamps.com or the Endicia
 * interface; the account keeps which one, and for the Endicia one the defaults of presorted mail.
 */
public class Express1Account extends StampsAccount {

	public static final String IS_ENDICIA = "IS_ENDICIA";
	public static final String DEFAULT_SORT_TYPE = "DEFAULT_SORT_TYPE";
	public static final String DEFAULT_ENTRY_FACILITY = "DEFAULT_ENTRY_FACILITY";
	public static final String DEFAULT_PO_ZIP_CODE = "DEFAULT_PO_ZIP_CODE";

	/**
	 * An account with no stored configuration yet.
	 */
	public Express1Account(@NotNull Express1ShipModule module) {
		super(module);
	}

	public Express1Account(@NotNull ModuleConfiguration settings, @NotNull Express1ShipModule module) {
		super(settings, module);
	}

	/**
	 * Whether the account is served through the Endicia interface rather than the Stamps.com one.
	 */
	public boolean isEndicia() {
		return Boolean.parseBoolean(getSetting(IS_ENDICIA));
	}

	public void setEndicia(boolean endicia) {
		setSetting(IS_ENDICIA, String.valueOf(endicia));
	}

	/**
	 * The interface the account is served through, as shown to the user.
	 */
	@NotNull
	public String getBackendName() {
		return isEndicia() ? "Endicia" : "Stamps.com";
	}

	/**
	 * The environment the account's customer pages are in.
	 */
	@NotNull
	public Environment getEnvironment() {
		return Environment.getEnvironment(isEndicia(), isTestEnvironment());
	}

	/**
	 * The sort level of presorted mail, the label server's default when none is set.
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
	 * The zip code of the post office mail is entered at, as set for the account.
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

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Express 1";
	}
}
