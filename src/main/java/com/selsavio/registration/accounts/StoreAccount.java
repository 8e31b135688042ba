/*
 * Models one store connected through an import/export plugin as an account that also acts as an
 * order importer. Its display names fall back in a fixed order: account name, then store id, then
 * the account type name. Its auto-import state (last imported order time, last auto-import time,
 * period) and the last view-import time are kept as string settings on the account. Its task
 * factories return null, so the update actions run nothing unless a task is supplied. Construction
 * creates and activates an auto-import configuration, and removeItselfFromModule deactivates and
 * drops it.
 */
package com.selsavio.registration.accounts;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.ImporterAutoImportConfiguration;
import com.selsavio.autoimport.Period;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.DownloadGivenOrdersTask;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.Importer;
import com.selsavio.importing.RemoveGivenOrdersTask;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.orderbrowser.ImportOrdersBrowserController;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class StoreAccount extends Account implements Importer {

    /**
     * Null when hasAutoImportSupport returned false at construction, and again after
     * removeItselfFromModule.
     */
    @Nullable
    private ImporterAutoImportConfiguration autoImportConfiguration;

    public StoreAccount(AccountType accountType, ImportExportModule module, ModuleConfiguration settings) {
        super(accountType, module, settings);
        // Runs inside the constructor, so an override of hasAutoImportSupport is called before any
        // subclass field initializers have run and must not depend on them.
        initializeAutoImportConfiguration();
    }

    public ImportExportModule getImportExportModule() {
        return (ImportExportModule) getModule();
    }

    @Override
    public String getDescription() {
        // The store id is used when present; a null id falls back to the base description.
        return getId() != null ? getId() : super.getDescription();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void removeItselfFromModule() {
        super.removeItselfFromModule();
        // Deactivating before clearing the reference stops the configuration created in the
        // constructor.
        autoImportConfiguration.deactivate();
        autoImportConfiguration = null;
    }

    @Override
    public boolean hasImporterComboLine() {
        return true;
    }

    @Override
    public String getParserComboLine() {
        return getOrdersName();
    }

    @Override
    public boolean hasImportOrdersBrowser() {
        return true;
    }

    @Override
    public void openImportOrdersBrowser() {
        new ImportOrdersBrowserController(MainFrame.getShell(), this);
    }

    public void openImportOrdersBrowserAndViewOrders() {
        ImportOrdersBrowserController browser = new ImportOrdersBrowserController(MainFrame.getShell(), this);
        browser.doViewOrders();
    }

    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return null;
    }

    @Override
    public OptionList getViewImportDateRanges() {
        return ImportExportModule.DateRange.standardRanges;
    }

    @Override
    public OrderImporter getOrderImporter() {
        return null;
    }

    @Override
    public String getOrdersName() {
        // An empty name falls back to type and id; for example, type "Shop" with id "42" gives
        // "Shop (42)".
        return DBString.of(getName()).isNotEmpty() ? getName() : getStoreTypeAndId();
    }

    public String getStoreName() {
        // Fallback order is name, then id, then "<type> Store". An id that is null or "" reaches
        // the last case, but an id of only spaces is returned as it is, because isEmpty does not
        // trim.
        String storeName = DBString.of(getName()).isNotEmpty() ? getName() : getId();
        return storeName != null && !storeName.isEmpty() ? storeName : getDisplayNoStoreName();
    }

    public String getDisplayNoStoreName() {
        return getAccountType().getName() + " Store";
    }

    String getStoreTypeAndId() {
        String result = getAccountType().getName();
        // A blank id is left out entirely, so the result is just the type name, for example
        // "Shop", rather than "Shop ()".
        if (StringUtils.isNotBlank(getId()))
            result = result + " (" + getId() + ")";
        return result;
    }

    @Override
    public String getShadowOrdersNamespace() {
        // Combines the type name and the store id; for example, type "Shop" with id "42" gives
        // "i.Shop.42".
        return "i." + getOrdersSourceName() + "." + getId();
    }

    @Override
    public boolean isFullOrdersDownloadNeeded() {
        return false;
    }

    @Override
    public DownloadGivenOrdersTask createDownloadGivenOrdersTask() throws Exception {
        return null;
    }

    @Override
    public String getOrdersSourceName() {
        return getAccountType().getName();
    }

    @Override
    public String getStoreId() {
        return getId();
    }

    @Override
    public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
        return null;
    }

    @Override
    public void setLastViewImportTime(DateTime lastImportTime) {
        // Stored as the text of a DBLong built from the DateTime, the same encoding used for the
        // auto-import times.
        setSetting("LAST_VIEW_IMPORT_TIME", DBLong.of(lastImportTime).toString());
    }

    @Override
    public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input update) {
        return null;
    }

    /**
     * Runs an update task for all outdated shipped orders, if this store provides one.
     */
    public void updateAllShippedOutdatedOrders() {
        // In this class createUpdateOrdersTask always returns null, so this does nothing unless
        // that method returns a task.
        UpdateOrdersTask updateTask = createUpdateOrdersTask(UpdateOrdersTask.Input.ALLSHIPPED_OUTDATED);
        if (updateTask != null)
            updateTask.startWithProgressDialog();
    }

    public void updateSelectedOrders() {
        UpdateOrdersTask updateTask = createUpdateOrdersTask(UpdateOrdersTask.Input.SELECTED);
        if (updateTask != null)
            updateTask.startWithProgressDialog();
    }

    private void initializeAutoImportConfiguration() {
        if (hasAutoImportSupport()) {
            autoImportConfiguration = new ImporterAutoImportConfiguration(this);
            autoImportConfiguration.activate();
        }
    }

    @Override
    public boolean hasAutoImportSupport() {
        return true;
    }

    @Override
    public AutoImportConfiguration getAutoImportConfiguration() {
        return autoImportConfiguration;
    }

    @Override
    public void setLastImportedOrderTime(DateTime lastImportedOrderTime) {
        setSetting("AUTOIMPORT_LASTORDERTIME", DBLong.of(lastImportedOrderTime).toString());
    }

    @Override
    public DateTime getLastImportedOrderTime() {
        try {

            // Reads back the value written by setLastImportedOrderTime. A DBUnsetException raised
            // while reading it is caught and turned into null, so callers must handle a null time.
            return DBLong.of(getSetting("AUTOIMPORT_LASTORDERTIME"), true).asDateTime();
        }
        catch (DBUnsetException e) {

            return null;
        }
    }

    @Override
    public void setLastAutoImportTime(DateTime lastAutoImportTime) {
        setSetting("AUTOIMPORT_LASTTIME", DBLong.of(lastAutoImportTime).toString());
    }

    @Override
    public DateTime getLastAutoImportTime() {
        try {
            // Same pattern as getLastImportedOrderTime, but reading the key that
            // setLastAutoImportTime writes.
            return DBLong.of(getSetting("AUTOIMPORT_LASTTIME"), true).asDateTime();
        }
        catch (DBUnsetException e) {
            return null;
        }
    }

    @Override
    public void setAutoImportPeriod(Period period) {
        // Only the period's code is stored, and getAutoImportPeriod uses that code to find the
        // Period again.
        setSetting("AUTOIMPORT_PERIOD", period.code);
    }

    @Override
    public Period getAutoImportPeriod() {
        return Period.values.getByCode(DBString.of(getSetting("AUTOIMPORT_PERIOD")));
    }

    @Override
    @NotNull
    public Period[] getAutoImportPeriods() {
        // Returns a new array on each call, copied from Period.values.
        return Period.values.toArray(new Period[0]);
    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    public boolean areAllRequiredPropertiesMissing() {
        return true;
    }

    @Override
    public boolean isOrdersRemoveNeeded() {
        return false;
    }

    @Override
    public RemoveGivenOrdersTask createRemoveGivenOrdersTask() throws Exception {
        return null;
    }

    @NotNull
    public String getSettingsLink() {
        // Appends the store id to the module's "settings" link, for example "<settings link>/42".
        return getModule().getLink("settings") + "/" + getStoreId();
    }

    @NotNull
    public String getDisplayStoreName() {
        // Builds on getStoreName's fallbacks; for example, type "Shop" named "Main" gives "Shop
        // (Main)".
        return getAccountType().getName() + " (" + getStoreName() + ")";
    }

}
