/*
 * Holds one ReadyCloud store account's settings: the credentials and the billing and shipping
 * statuses whose orders get imported, all kept in the inherited settings store. Status sets are
 * stored as comma-separated enum constant names and rebuilt into EnumSets on each read. The
 * password is stored only after KeyHandler.bogoEncrypt and Base64, and decoded again on every
 * read. Construction applies default import statuses once, guarded by a stored flag. The class
 * also hands out download and update tasks, and its account type supplies the controllers for the
 * create and settings screens.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.autoimport.Period;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.BillingStatus;
import com.selsavio.cordage.orders.ShippingStatus;
import com.selsavio.cordage.plugins.MapPropertyAccessor;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.readycloud.ReadyCloudUpdateOrdersTask;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.StoreAccount;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudAccount extends StoreAccount {
    /**
     * Shared account type whose factories give the settings screen a
     * ReadyCloudAccountViewController and the create screen a
     * ReadyCloudAccountCreateViewController. The settings factory casts its argument, so it must
     * only be given ReadyCloudAccount instances.
     */
    @NotNull
    public static AccountType READYCLOUD_ACCOUNT_TYPE = new AccountType("ReadyCloud", Icons.readyCloudSmallIcon, Icons.readyCloudMediumIcon)
            .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                @Override
                public AccountSettingsController makeAccountSettingsController(Account account) {
                    return new ReadyCloudAccountViewController((ReadyCloudAccount) account);
                }
            })
            .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                @Override
                public AccountCreateController makeAccountCreateController(AccountType accountType) {
                    return new ReadyCloudAccountCreateViewController(accountType);
                }
            });

    /**
     * Keys into the account's settings store; renaming one leaves values saved under the old key
     * unread.
     */
    private static String USERNAME = "USERNAME";
    private static String PASSWORD = "PASSWORD";
    private static String IMPORT_BILLING_STATUSES = "IMPORT_BILLING_STATUSES";
    private static String IMPORT_SHIPPING_STATUSES = "IMPORT_SHIPPING_STATUSES";
    private static String UPDATE_DEFAULT_IMPORT_OPTIONS = "UPDATE_DEFAULT_IMPORT_OPTIONS";

    /**
     * Accessors read and write the credentials in the settings store as DBString. In this class
     * the password accessor is only written with the output of encode.
     */
    private final PropertyAccessor<DBString> username = new MapPropertyAccessor<DBString>(USERNAME).withConversionTo(DBString.class);
    private final PropertyAccessor<DBString> password = new MapPropertyAccessor<DBString>(PASSWORD).withConversionTo(DBString.class);

    public ReadyCloudAccount(@NotNull ImportExportModule module, @NotNull ModuleConfiguration settings) {
        super(READYCLOUD_ACCOUNT_TYPE, module, settings);
        // The stored flag makes this apply defaults only the first time a given settings store is
        // used, so later constructions keep the user's chosen statuses.
        updateDefaultImportOptionsIfNeeded();
    }

    @NotNull
    public Set<BillingStatus> getImportBillingStatuses() {
        return getEnumSetForCommaSeparatedList(BillingStatus.class, getSetting(IMPORT_BILLING_STATUSES));
    }

    public void setImportBillingStatuses(@NotNull Set<BillingStatus> billingStatuses) {
        setSetting(IMPORT_BILLING_STATUSES, getCommaSeparatedListForEnum(billingStatuses));
    }

    @NotNull
    public Set<ShippingStatus> getImportShippingStatuses() {
        return getEnumSetForCommaSeparatedList(ShippingStatus.class, getSetting(IMPORT_SHIPPING_STATUSES));
    }

    public void setImportShippingStatuses(@NotNull Set<ShippingStatus> shippingStatuses) {
        setSetting(IMPORT_SHIPPING_STATUSES, getCommaSeparatedListForEnum(shippingStatuses));
    }

    /**
     * Rebuilds a set from stored text, e.g. "PAID" gives {PAID}, and null or empty text gives an
     * empty set. Parts are not trimmed, and each must exactly match a constant name, because
     * Enum.valueOf throws IllegalArgumentException otherwise.
     */
    private <T extends Enum<T>> Set<T> getEnumSetForCommaSeparatedList(@NotNull Class<T> enumType, @Nullable String representation) {
        if (StringUtils.isEmpty(representation)) {
            return EnumSet.noneOf(enumType);
        }
        String[] arrayOfEnumStrings = representation.split(",");
        Set<T> values = EnumSet.noneOf(enumType);
        for (String enumName : arrayOfEnumStrings) {
            values.add(Enum.valueOf(enumType, enumName));
        }
        return values;
    }

    /**
     * Joins constant names with commas, e.g. {UNFULFILLED, PARTIALLY_FULFILLED} gives those two
     * names in HashSet order, which is harmless because reading rebuilds a set. An empty set
     * returns null instead of an empty string, and either form reads back as an empty set.
     */
    @Nullable
    private <T extends Enum> String getCommaSeparatedListForEnum(@NotNull Set<T> enumValues) {
        Set<String> values = new HashSet<String>();
        for (T s : enumValues) {
            values.add(s.name());
        }
        String commaSeparatedList = StringUtils.join(values, ",");
        return values.size() > 0 ? commaSeparatedList : null;
    }

    /**
     * Decodes the stored value on each call; an empty stored value gives an empty string.
     */
    @NotNull
    public String getPassword() {
        return decode(password.getValue(settings)).toString();
    }

    /**
     * Reads the old plain-text password before overwriting it, so the change event carries the old
     * and new plain values while the store keeps only the encoded form.
     */
    public void setPassword(@Nullable String password) {
        String oldPassword = getPassword();
        this.password.setValue(settings, encode(DBString.of(password)));
        propertyChangeSupport.firePropertyChange("readycloud_password", oldPassword, password);
    }

    @NotNull
    public String getUsername() {
        return username.getValue(settings).toString();
    }

    /**
     * The old value is captured before the write so the change event can report it.
     */
    public void setUsername(@Nullable String username) {
        DBString oldUsername = DBString.of(getUsername());
        this.username.setValue(settings, DBString.of(username));
        propertyChangeSupport.firePropertyChange("readycloud_username", oldUsername.toString(""), username);
    }

    @Nullable
    public String getId() {
        return getUsername() != null ? getUsername() : "";
    }

    /**
     * Reverses encode: Base64 text to bytes, then KeyHandler.bogoDecrypt, then bytes to a String
     * in the platform default charset, the same charset the getBytes call in encode uses.
     */
    @NotNull
    private static DBString decode(DBString encrypted) {
        if (encrypted.isEmpty()) {
            return DBString.EMPTY;
        }
        byte[] data = Base64.base64Decode(encrypted.toString());
        String unencrypted = new String(KeyHandler.bogoDecrypt(data));
        return DBString.of(unencrypted);
    }

    /**
     * Empty input stays empty and is not encoded. Otherwise the bytes go through
     * KeyHandler.bogoEncrypt and are Base64-encoded so the result can be kept as text.
     */
    @NotNull
    private static DBString encode(DBString unencrypted) {
        if (unencrypted.isEmpty()) {
            return DBString.EMPTY;
        }
        byte[] data = KeyHandler.bogoEncrypt(unencrypted.toString().getBytes());
        String b64 = Base64.base64Encode(data);
        return DBString.of(b64);
    }

    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return ReadyCloudImportExportModule.IMPORT_ORDER_BROWSER_COLUMNS;
    }

    /**
     * Each call returns a new download task bound to this account.
     */
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        return new ReadyCloudDownloadOrdersTask(this);
    }

    /**
     * True only when both credentials are present. areAllRequiredPropertiesMissing is true only
     * when both are absent, so an account holding just one of them gets false from both methods.
     */
    public boolean isConfigured() {
        return StringUtils.isNotEmpty(getPassword()) && StringUtils.isNotEmpty(getUsername());
    }

    public boolean areAllRequiredPropertiesMissing() {
        return StringUtils.isEmpty(getPassword()) && StringUtils.isEmpty(getUsername());
    }

    public Period[] getAutoImportPeriods() {
        return Period.infrequentPeriods;
    }

    @NotNull
    public String getOrdersSourceName() {
        return "ReadyCloud";
    }

    /**
     * A missing setting reads as false through Boolean.valueOf, so a fresh settings store gets the
     * defaults applied.
     */
    public boolean isUpdatedDefaultImportOptions() {
        return Boolean.valueOf(getSetting(UPDATE_DEFAULT_IMPORT_OPTIONS));
    }

    public void setUpdatedDefaultImportOptions(boolean updated) {
        setSetting(UPDATE_DEFAULT_IMPORT_OPTIONS, Boolean.toString(updated));
    }

    /**
     * Defaults are written before the flag, so the flag is set only after both status settings
     * have been stored.
     */
    public void updateDefaultImportOptionsIfNeeded() {
        if (isUpdatedDefaultImportOptions()) {
            return;
        }
        setupDefaultImportOptions();
        setUpdatedDefaultImportOptions(true);
    }

    /**
     * Defaults import paid orders that are unfulfilled or partially fulfilled.
     */
    private void setupDefaultImportOptions() {
        setImportBillingStatuses(EnumSet.of(BillingStatus.PAID));
        setImportShippingStatuses(EnumSet.of(ShippingStatus.UNFULFILLED, ShippingStatus.PARTIALLY_FULFILLED));
    }

    /**
     * Each call builds a new task from the given input.
     */
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
        return new ReadyCloudUpdateOrdersTask(update);
    }
}
