/*
 * Stores and reads the settings of one Yahoo! store account, and hands out the tasks that download
 * and update its orders. The store ID, partner token, starting order ID and ready-to-ship statuses
 * are kept in the shared settings map as text passed through KeyHandler.bogoEncrypt and then
 * Base64. The getters reverse both steps and fall back to defaults when a key is unset. The
 * account type links this class to its settings and create views. The task factories pass the
 * account itself to the download and update tasks, which read its credentials back through these
 * getters.
 */
package com.selsavio.plugins.modules.yahoows;

import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.yahoows.ui.YahooAccountCreateViewController;
import com.selsavio.plugins.modules.yahoows.ui.YahooAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import org.jetbrains.annotations.Nullable;

public class YahooAccount extends StoreAccount {
    /**
     * One account type is shared by every Yahoo account, and its settings factory casts the given
     * account to YahooAccount, so it only works with accounts of this class.
     */
    public static AccountType YAHOO_ACCOUNT_TYPE =
            new AccountType("Yahoo! WS", Icons.yahooSmallIcon, Icons.yahooMediumIcon)
            .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                public AccountSettingsController makeAccountSettingsController(Account account) {
                    return new YahooAccountViewController((YahooAccount) account);
                }
            }).setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                public AccountCreateController makeAccountCreateController(AccountType accountType) {
                    return new YahooAccountCreateViewController(accountType);
                }
            });

    /**
     * These are keys into the settings map: the store ID, token, statuses and first-order values
     * are stored encoded, while the verified flag is stored as plain text.
     */
    private static String YAHOO_STORE_ID = "YAHOO_STORE_ID";
    private static String PARTNER_ACCESS_TOKEN = "PARTNER_ACCESS_TOKEN";
    private static String READY_TO_SHIP_ORDER_STATUSES = "READY_TO_SHIP_ORDER_STATUSES";
    private static String FIRST_ORDER_ID = "FIRST_ORDER_ID";
    private static String YAHOO_CREDENTIALS_VERIFIED = "YAHOO_CREDENTIALS_VERIFIED";
    private static final String YAHOO_AUTOIMPORT_PERIOD_SETTING = "YAHOO_AUTOIMPORT_PERIOD";

    public YahooAccount(YahooImportModule module, ModuleConfiguration settings) {
        super(YAHOO_ACCOUNT_TYPE, module, settings);
    }
   
    @Nullable
    public String getId() {
        // getStoreId returns "" rather than null when the key is unset, so this check maps both a
        // missing and an empty store ID to null.
        String id = getStoreId();
        return id.equals("") ? null : id;
    }

    /**
     * Null or blank input removes the key instead of encoding whitespace; the token and
     * starting-order setters follow the same rule.
     */
    public void setStoreId(String storeID) {
        if (storeID == null || storeID.trim().equals(""))
            settings.put(YAHOO_STORE_ID, null);
        else
            settings.put(YAHOO_STORE_ID, encode(storeID));
    }

    public String getStoreId() {
        return settings.get(YAHOO_STORE_ID) != null ? decode(settings.get(YAHOO_STORE_ID)) : "";
    }
    
    public String getPartnerToken() {
        return settings.get(PARTNER_ACCESS_TOKEN) != null ?
                decode(settings.get(PARTNER_ACCESS_TOKEN)) : "";
    }

    public void setPartnerToken(String token) {
        if (token == null || token.trim().equals(""))
            settings.put(PARTNER_ACCESS_TOKEN, null);
        else
            settings.put(PARTNER_ACCESS_TOKEN, encode(token));
    }

    public String getStartingOrderId() {
        String firstOrderId = settings.get(FIRST_ORDER_ID);
        // With no stored value, the starting order ID defaults to "1".
        return (CoreUtil.isNotSetOrEmpty(firstOrderId)) ? "1" : decode(firstOrderId);
    }

    public void setStartingOrderId(String startingOrderId) {
        if (startingOrderId == null || startingOrderId.trim().equals(""))
            settings.put(FIRST_ORDER_ID, null);
        else
            settings.put(FIRST_ORDER_ID, encode(startingOrderId));
    }

    public void setReadyToShipOrderStatuses(String statuses) {
        // Null is ignored, so unlike the other setters this one never removes a stored value.
        if (statuses != null)
            settings.put(READY_TO_SHIP_ORDER_STATUSES, encode(statuses));
    }

    public String getReadyToShipOrderStatuses() {
        String statuses = settings.get(READY_TO_SHIP_ORDER_STATUSES);
        // Falls back to these two statuses, joined by a comma, when nothing usable is stored.
        return (CoreUtil.isNotSetOrEmpty(statuses)) ?
                "Unshipped, Partially Shipped" : decode(statuses);
    }

    public boolean isConfigured() {
        // Checks only that both encoded values are present, not what they decode to; when exactly
        // one is set, both this method and areAllRequiredPropertiesMissing return false.
        return settings.get(YAHOO_STORE_ID) != null &&
               settings.get(PARTNER_ACCESS_TOKEN) != null;
    }

    public boolean areAllRequiredPropertiesMissing() {
        return settings.get(YAHOO_STORE_ID) == null &&
               settings.get(PARTNER_ACCESS_TOKEN) == null;
    }

    public void setConfigured(boolean configured) {
        settings.put(YAHOO_CREDENTIALS_VERIFIED, configured ? String.valueOf(true) : null);
    }

    private static String decode(String encrypted) {
        // Reverses encode in the opposite order, Base64 first and then bogoDecrypt; the bytes
        // become a String in the platform default charset, the same one getBytes uses in encode.
        byte[] data = Base64.base64Decode(encrypted);
        return new String(KeyHandler.bogoDecrypt(data));
    }

    private static String encode(String unencrypted) {
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.getBytes());
        return Base64.base64Encode(data);
    }

    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return YahooImportModule.BROWSER_COLUMNS;
    }

    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        return new YahooOrdersDownloadTask(this);
    }

    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
        return new YahooUpdateOrdersTask(update, this);
    }

    public Period getAutoImportPeriod() {
        // When the shared AUTOIMPORT_PERIOD setting exists, the base class decides; otherwise the
        // Yahoo-specific setting is looked up by code, and it reads "Off" when that is unset too.
        return getSetting("AUTOIMPORT_PERIOD") != null ?
                super.getAutoImportPeriod() : Period.values.getByCode(DBString.of(getOldAutoImportPeriod()));
    }

    public String getOldAutoImportPeriod() {
        return getSetting(YAHOO_AUTOIMPORT_PERIOD_SETTING) == null ?
                "Off" : getSetting(YAHOO_AUTOIMPORT_PERIOD_SETTING);
    }

    public Period[] getAutoImportPeriods() {
        return Period.infrequentPeriods;
    }
}
