/*
 * Stores one Newegg seller account's settings in its ModuleConfiguration and supplies the tasks
 * that download and update that account's orders. The seller ID, API key and secret are passed
 * through encode on write and decode on read, and blank input removes the stored key. A verified
 * flag marks the account as configured, and the download task checks it before any request is
 * made. Ready-to-ship statuses are stored as a code string through NeweggOrderStatusList, with a
 * two-status default when nothing usable is stored. NEWEGG_ACCOUNT_TYPE registers the type with
 * factories that build its settings view and its create view.
 */
package com.selsavio.plugins.modules.newegg;

import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.plugins.modules.newegg.ui.NeweggAccountCreateViewController;
import com.selsavio.plugins.modules.newegg.ui.NeweggAccountViewController;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NeweggAccount extends StoreAccount {
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Used to register this Account type with the system.
     */
    public static final AccountType NEWEGG_ACCOUNT_TYPE = new AccountType("Newegg", Icons.neweggSmallIcon, Icons.neweggMediumLogo)
            .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                @Override
                public AccountSettingsController makeAccountSettingsController(Account account) {
                    // The given account is cast to NeweggAccount, so an account of any other class
                    // reaching this factory throws ClassCastException.
                    return new NeweggAccountViewController((NeweggAccount) account);
                }
            }).setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                @Override
                public AccountCreateController makeAccountCreateController(AccountType accountType) {
                    return new NeweggAccountCreateViewController(accountType);
                }
            });

    /**
     * Keys into the account's settings. Values under the seller ID, API key and secret keys are
     * always stored in encoded form.
     */
    private static String NEWEGG_API_KEY = "NEWEGG_API_KEY";
    private static String NEWEGG_API_SECRET_KEY = "NEWEGG_API_SECRET_KEY";
    /**
     * Package-private so NeweggOrderStatusList can write and read the status codes under this key.
     */
    static String READY_TO_SHIP_ORDER_STATUSES = "READY_TO_SHIP_ORDER_STATUSES";
    private static String NEWEGG_CREDENTIALS_VERIFIED = "NEWEGG_CREDENTIALS_VERIFIED";
    private static String NEWEGG_SELLER_ID = "NEWEGG_SELLER_ID";

    /**
     * Used only for its setValue and getValue, which work on the settings. The elements of this
     * list are never filled here.
     */
    private NeweggOrderStatusList readyToShipOrderStatuses = new NeweggOrderStatusList();

    public NeweggAccount(NeweggImportModule module, ModuleConfiguration settings) {
        super(NEWEGG_ACCOUNT_TYPE, module, settings);
    }

    /**
     * Gets the unique ID for this account, which is the seller ID.
     */
    @Override
    @Nullable
    public String getId() {
        // Returns "" rather than null when no seller ID is stored, because getSellerId falls back
        // to the empty string.
        return getSellerId();
    }

    /**
     * Reverses encode: Base64-decodes with the Base64 util, passes the bytes to
     * KeyHandler.bogoDecrypt and builds a String with the platform default charset, which matches
     * the getBytes() call in encode.
     */
    private static String decode(String encryptedString) {
        byte[] rawBase64Bytes = Base64.base64Decode(encryptedString);
        return new String(KeyHandler.bogoDecrypt(rawBase64Bytes));
    }

    private static String encode(String plainText) {
        byte[] encryptedPlainTextBytes = KeyHandler.bogoEncrypt(plainText.getBytes());
        return Base64.base64Encode(encryptedPlainTextBytes);
    }

    // Properties
    // ==========================================================================================

    @NotNull
    public String getSellerId() {
        // A missing key reads as "", so callers get a non-null value even before the account has
        // been set up.
        return settings.get(NEWEGG_SELLER_ID) != null ? decode(settings.get(NEWEGG_SELLER_ID)) : "";
    }

    public void setSellerId(@Nullable String sellerId) {
        // Null, empty or whitespace-only input removes the stored value. Any other input is
        // encoded untrimmed, so " 123 " keeps its spaces.
        if (sellerId == null || sellerId.trim().equals(""))
            settings.put(NEWEGG_SELLER_ID, null);
        else
            settings.put(NEWEGG_SELLER_ID, encode(sellerId));
    }

    @NotNull
    public String getAPIKey() {
        return settings.get(NEWEGG_API_KEY) != null ? decode(settings.get(NEWEGG_API_KEY)) : "";
    }

    public void setAPIKey() {
        settings.put(NEWEGG_API_KEY, encode("YOUR_NEWEGG_API_KEY"));
    }

    @NotNull
    public String getSecretKey() {
        return settings.get(NEWEGG_API_SECRET_KEY) != null ? decode(settings.get(NEWEGG_API_SECRET_KEY)) : "";
    }

    public void setSecretKey(@Nullable String apiSecret) {
        if (apiSecret == null || apiSecret.trim().equals(""))
            settings.put(NEWEGG_API_SECRET_KEY, null);
        else
            settings.put(NEWEGG_API_SECRET_KEY, encode(apiSecret));
    }

    public boolean isConfigured() {
        // Only the presence of the flag is checked. setConfigured(false) removes it, and
        // areAllRequiredPropertiesMissing always returns exactly the opposite of this method.
        return settings.get(NEWEGG_CREDENTIALS_VERIFIED) != null;
    }

    public boolean areAllRequiredPropertiesMissing() {
        return settings.get(NEWEGG_CREDENTIALS_VERIFIED) == null;
    }

    public void setConfigured(boolean configured) {
        // Stores the text "true", or null to clear the key, so a false state is never written as a
        // value.
        settings.put(NEWEGG_CREDENTIALS_VERIFIED, configured ? String.valueOf(true) : null);
    }

    public void setReadyToShipOrderStatuses(@Nullable NeweggOrderStatusList value) {
        // A null argument is ignored and leaves the stored statuses unchanged. Otherwise the list
        // is written as comma-joined status codes.
        if (value != null) readyToShipOrderStatuses.setValue(settings, value);
    }

    @NotNull
    public NeweggOrderStatusList getReadyToShipOrderStatuses() {
        trace.debug("Newegg ReadytoShipOrderStatuses:" + readyToShipOrderStatuses);
        NeweggOrderStatusList readyToShipOrderStatuses = this.readyToShipOrderStatuses.getValue(settings);
        // Falls back to PARTIALLY_SHIPPED, then UNSHIPPED, when nothing usable is stored. For
        // example, a stored "9," holds no known code, reads as an empty list and yields this
        // default. The default is returned but not saved.
        if (readyToShipOrderStatuses == null || readyToShipOrderStatuses.size() == 0) {
            readyToShipOrderStatuses = new NeweggOrderStatusList();
            readyToShipOrderStatuses.add(NeweggOrderStatus.PARTIALLY_SHIPPED);
            readyToShipOrderStatuses.add(NeweggOrderStatus.UNSHIPPED);
        }

        return readyToShipOrderStatuses;
    }


    // Inversion of Control
    // ==========================================================================================

    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        // Uses the column set defined on the module, so every Newegg account shows the same
        // browser columns.
        return NeweggImportModule.BROWSER_COLUMNS;
    }

    @Override
    @NotNull
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        // Builds a new task on each call. The task reads credentials and statuses from this
        // account when it runs.
        return new NeweggOrdersDownloadTask(this);
    }

    @NotNull
    @Override
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input input) {
        return new NeweggUpdateOrdersTask(input, this);
    }

    @Override
    public Period[] getAutoImportPeriods() {
        // Automatic import is offered only at the periods in Period.infrequentPeriods.
        return Period.infrequentPeriods;
    }
}
