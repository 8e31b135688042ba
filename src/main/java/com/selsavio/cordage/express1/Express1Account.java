package com.selsavio.cordage.express1;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.express1.ws.Environment;
import com.selsavio.cordage.stamps.StampsAccount;

import org.jetbrains.annotations.NotNull;

/**
 * An Express 1 account. Express 1 serves its customers through the Stamps.com or the Endicia
 * interface; the account keeps which one, and for the Endicia one the defaults of presorted mail.
 */
public class Express1Account extends StampsAccount {

	/**
	 * Key of the stored setting, whose value is "true" or "false".
	 */
	public static final String IS_ENDICIA = "IS_ENDICIA";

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
		// A missing or unrecognised value reads as false, so an account with no stored setting is
		// a Stamps.com one.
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
		// Each call makes an environment with a fresh sign-up id. Keep the returned instance for
		// the whole sign-up so the credentials are asked for under the same id.
		return Environment.getEnvironment(isEndicia(), isTestEnvironment());
	}

	@NotNull
	@Override
	public String getTrueKeyServiceName() {
		return "Express 1";
	}
}
