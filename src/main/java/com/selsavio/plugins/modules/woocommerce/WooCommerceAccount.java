/*
 * Holds one WooCommerce store's settings as strings in a ModuleConfiguration and turns them into
 * typed values for the import code. Setters store String.valueOf or raw text under fixed keys.
 * Getters parse the text back with defaults, so a key never written reads as false, empty or
 * "pending". The static account type supplies the view controllers for editing and creating such
 * accounts, and each account builds the download and update tasks that talk to its store.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.woocommerce.ui.WooCommerceAccountCreateViewController;
import com.selsavio.plugins.modules.woocommerce.ui.WooCommerceAccountViewController;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WooCommerceAccount extends StoreAccount {

    /**
     * One instance is shared by every account of this kind; the settings factory casts the account
     * it receives, so it must only be handed a WooCommerceAccount.
     */
    public static final AccountType WOOCOMMERCE_ACCOUNT_TYPE = new AccountType(
            "WooCommerce",
            Icons.wooCommerceSmallIcon,
            Icons.wooCommerceMediumLogo
    )
            .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                @NotNull
                public AccountSettingsController makeAccountSettingsController(Account account) {
                    return new WooCommerceAccountViewController((WooCommerceAccount) account);
                }
            })
            .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                @NotNull
                @Override
                public AccountCreateController makeAccountCreateController(AccountType accountType) {
                    return new WooCommerceAccountCreateViewController(accountType);
                }
            });

    /**
     * Key for the store address, read by getPluginUrl and areAllRequiredPropertiesMissing and
     * written by setPluginUrl.
     */
    @NotNull
    private static String WOOCOMMERCE_API_URL = "WOOCOMMERCE_API_URL";

    @NotNull
    private static String READY_TO_SHIP_ORDER_STATUSES = "READY_TO_SHIP_ORDER_STATUSES";

    @NotNull
    private static String WOOCOMMERCE_SHIPS_BY_ITSELF = "WOOCOMMERCE_SHIPS_BY_ITSELF";

    /**
     * Key holding "true" or "false" as written by setConfigured; the download task makes no
     * request unless it parses as true.
     */
    @NotNull
    private static String WOOCOMMERCE_CREDENTIALS_VERIFIED = "WOOCOMMERCE_CREDENTIALS_VERIFIED";

    public WooCommerceAccount(WooCommerceImportModule module, ModuleConfiguration settings) {
        super(WOOCOMMERCE_ACCOUNT_TYPE, module, settings);
    }

    @Nullable
    public String getId() {
        // Starts from the normalized address and drops everything from the last "?" on, so query
        // parameters do not change the id; an unset address gives "" and so null.
        String id = getPluginUrl();
        int index = id.lastIndexOf("?");
        if (index != -1) {
            id = id.substring(0, index);
        }

        return !id.equals("") ? id : null;
    }

    public boolean isConfigured() {
        // Boolean.parseBoolean treats null and any text other than a case-insensitive "true" as
        // false, so an account starts unconfigured.
        String credentialsVerified = settings.get(WOOCOMMERCE_CREDENTIALS_VERIFIED);
        return Boolean.parseBoolean(credentialsVerified);
    }

    public boolean areAllRequiredPropertiesMissing() {
        return StringUtils.isBlank(settings.get(WOOCOMMERCE_API_URL));
    }

    @Override
    public void setConfigured(boolean b) {
        settings.put(WOOCOMMERCE_CREDENTIALS_VERIFIED, String.valueOf(b));
    }

    public boolean getShipsByItself() {
        return StringUtils.isNotBlank(settings.get(WOOCOMMERCE_SHIPS_BY_ITSELF)) &&
                Boolean.parseBoolean(settings.get(WOOCOMMERCE_SHIPS_BY_ITSELF));
    }

    public void setShipsByItself(boolean readyShipOrder) {
        settings.put(WOOCOMMERCE_SHIPS_BY_ITSELF, String.valueOf(readyShipOrder));
    }

    @NotNull
    public String getPluginUrl() {
        String apiBase = settings.get(WOOCOMMERCE_API_URL);
        // A missing key yields "" rather than null, which getId relies on.
        if (apiBase == null) {
            return "";
        }

        if (!apiBase.startsWith("http")) {
            apiBase = "http://" + apiBase;
        }

        return apiBase;
    }

    public void setPluginUrl(String apiBase) {
        settings.put(WOOCOMMERCE_API_URL, apiBase);
    }

    public void setReadyToShipOrderStatuses(@Nullable String s) {
        // A null argument leaves the stored statuses untouched rather than clearing them.
        if (s != null)
            settings.put(READY_TO_SHIP_ORDER_STATUSES, s);
    }

    @NotNull
    public String getReadyToShipOrderStatuses() {
        String statuses = settings.get(READY_TO_SHIP_ORDER_STATUSES);
        // Falls back to "pending" when nothing usable is stored; the download task splits the
        // result on commas, so several statuses are kept as one comma-separated string.
        return CoreUtil.isNotSetOrEmpty(statuses) ? "pending" : statuses;
    }

    @Override
    public boolean isFullOrdersDownloadNeeded() {
        return false;
    }

    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return WooCommerceImportModule.BROWSER_COLUMNS;
    }

    @NotNull
    @Override
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        // Each call builds a new task bound to this account, and that task reads the settings when
        // it runs.
        return new WooCommerceDownloadOrdersTask(this);
    }

    @NotNull
    @Override
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
        return new WooCommerceUpdateOrdersTask(update, this);
    }
}
