/*
 * Stores the settings of one shipping account for this carrier: an account number, a 2D barcode
 * choice and a reference-fields flag. Each is kept as a string setting under a key constant and
 * converted when read. The account counts as configured once its account number is non-blank, and
 * that state drives both its description and its settings matching. The static account type
 * supplies the factories the framework uses to build this account's create and settings
 * controllers.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.ShipperAccount;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class ApcAccount extends ShipperAccount {
	
	public static AccountType APC_ACCOUNT_TYPE = new AccountType("APC Postal Logistics", Icons.apcSmallIcon, Icons.apcMediumIcon).setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
				@Override @NotNull
				public AccountCreateController makeAccountCreateController(AccountType accountType) {
					return new ApcAccountCreateController(accountType);
				}
			})
			.setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
				@Override @NotNull
				public AccountSettingsController makeAccountSettingsController(Account account) {
					// The cast means this factory must only be handed accounts of this type.
					return new ApcAccountSettingsController((ApcAccount) account);
				}
			});

	@SuppressWarnings("WeakerAccess")
	protected enum LabelBarcodeContent { NONE, PRIMARY_ID, ORDER_NUMBER }
    /**
     * These keys name both the stored settings and the fields written by toJSONObject.
     */
    static final String ACCOUNT_NUMBER = "ACCOUNT_NUMBER";
	static final String BARCODE_2D = "BARCODE_2D";
    static final String REFERENCE_FIELDS = "REFERENCE_FIELDS";

	public ApcAccount(ModuleConfiguration settings, ShippingModule module) {
		super(APC_ACCOUNT_TYPE, module, settings);
	}
	
	@Nullable
	protected String getAccountNumber() {
		return getSetting(ACCOUNT_NUMBER);
	}
	
	protected void setAccountNumber(@Nullable String accountNumber) {
        setSetting(ACCOUNT_NUMBER, accountNumber);
	}

	public void setBarcode2D(@NotNull LabelBarcodeContent content){
		setSetting(BARCODE_2D, content.toString());
	}

	public LabelBarcodeContent getBarcode2D(){
		String value = getSetting(BARCODE_2D);
		return CoreUtil.enumMatch(value, LabelBarcodeContent.values());
	}

	public boolean isReferenceFieldsSet() {
		DBString fields = DBString.of(getSetting(REFERENCE_FIELDS));

		// An empty stored value gives false without parsing. Otherwise Boolean.parseBoolean makes
		// "true" in any case, such as "TRUE", true and any other text false.
		return !fields.isEmpty() &&
				Boolean.parseBoolean(fields.toString());
	}

	public void setReferenceFields(boolean val) {
		setSetting(REFERENCE_FIELDS, Boolean.toString(val));
	}

    public boolean isConfigured() {
        // Whitespace-only numbers do not count, so an account number of "   " leaves the account
        // unconfigured.
        return getAccountNumber() != null && !getAccountNumber().trim().isEmpty();
    }



    @Override
    public String getDescription() {
        // Once configured, the account is described by its account number instead of the base
        // description.
        return isConfigured() ? getAccountNumber() : super.getDescription();
    }

	@Override
	public JSONObject toJSONObject() throws JSONException {
		return super.toJSONObject()
				.putOpt(ACCOUNT_NUMBER, getAccountNumber())
				.putOpt(BARCODE_2D, getBarcode2D().toString())
				.putOpt(REFERENCE_FIELDS, isReferenceFieldsSet());
	}

	public boolean matchesSettings(@NotNull JSONObject settings) {
		// optString yields an empty string for a missing key, and a configured number is never
		// blank, so such settings never match. The stored number is compared untrimmed.
		return isConfigured() &&
				getAccountNumber().equals( settings.optString(ACCOUNT_NUMBER) );
	}

	@NotNull
	public String getTrueKeyServiceName() {
		return "APC";
	}
}
