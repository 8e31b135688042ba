/*
 * Registers Newegg as a plugin module, with its display names, help text, account type and a
 * plugin UI built in the constructor. A NeweggAccount is created for each stored configuration,
 * and each account is exposed as an Importer. A static instance is kept for lookup through
 * getInstance.
 */
package com.selsavio.plugins.modules.newegg;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportWithAutomationModule;
import com.selsavio.importing.Importer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NeweggImportModule extends ImportExportWithAutomationModule {


    /**
     * Columns shown when browsing orders to import. NeweggAccount returns this same array from
     * getImportOrdersBrowserColumns.
     */
    public static final SemiAbstractTableColumn[] BROWSER_COLUMNS = {
            OrderTableColumn.PRIMARY_ID.getColumnValue(),
            OrderTableColumn.ORDER_NUMBER.getColumnValue(),
            OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
            OrderTableColumn.SHIP_TO.getColumnValue(),
            OrderTableColumn.ORDER_DATE.getColumnValue(),
            OrderTableColumn.TOTAL.getColumnValue(),
            OrderTableColumn.CALCULATED_WEIGHT.getColumnValue(),
            OrderTableColumn.ITEM_COUNT.getColumnValue(),
            OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue()
    };

    private static Logger trace = Logger.getLogger("trace");

    @NotNull
    @Override
    public String getHelpText() {
        return "Import orders from a Newegg account.";
    }

    @Override
    public String getName() {
        return "Newegg Importer and Exporter";
    }

    @Override
    public String getDescription() {
        return "Import and update orders from and to a Newegg account.";
    }

    @Override
    public String getDebugName() {
        // The version comes from getVersion in the base module. For example, version 3 gives
        // "Newegg Importer Module V3".
        return "Newegg Importer Module V" + getVersion();
    }

    public NeweggImportModule() {
        pluginUI = new NeweggImportModulePluginUI(this);
        instance = this;
    }

    private static NeweggImportModule instance;

    public static final String MODULE_NAME = "Newegg";
    public final static String NEWEGG_LAST_UPDATE = "NEWEGG_LAST_UPDATE";


    /**
     * instance is set in the constructor and again in initialize. This returns the module most
     * recently built or initialized, and null before either has happened.
     */
    public static synchronized NeweggImportModule getInstance() {
        return instance;
    }

    @Override
    public boolean initialize() {
        instance = this;
        trace.debug("Initializing Newegg Import module");
        return super.initialize();
    }

    @Override
    public boolean isAutomatic() {
        // Returns false, so this module never reports itself as automatic.
        return false;
    }

    @Override
    public String getOrdersName() {
        // The orders name and the orders source name are both the single constant "Newegg".
        return MODULE_NAME;
    }


    @Override
    public String getOrdersSourceName() {
        return MODULE_NAME;
    }


    @Override
    public AccountType getAccountType() {
        return NeweggAccount.NEWEGG_ACCOUNT_TYPE;
    }


    /**
     * Called for each stored account configuration. Every account built here is a NeweggAccount,
     * and getImporters relies on that.
     */
    protected Account createAccountFromConfiguration(ModuleConfiguration settings) {
        return new NeweggAccount(this, settings);
    }

    @Override
    public List<Importer> getImporters() {
        ArrayList<Importer> importers = new ArrayList<Importer>();
        for (Account account : getAccounts()) {
            // Each account is cast to NeweggAccount, so an account of any other class here would
            // throw ClassCastException.
            importers.add((NeweggAccount) account);
        }
        return importers;
    }

}
