/*
 * Plugs the Yahoo! order importer into the host application: it names the module, supplies the
 * order-browser columns and the account type, and builds a YahooAccount for each stored
 * configuration. One static instance is kept, set by the constructor, by initialize, and lazily by
 * getInstance, so the module constructed or initialized last is the one returned. initialize
 * creates the plugin UI, so it has to run before the menus are built. Each account also serves as
 * an importer.
 */
package com.selsavio.plugins.modules.yahoows;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.Importer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YahooImportModule extends ImportExportModule {
    private static Logger log = Logger.getLogger(YahooImportModule.class);
    private static final Logger trace = Logger.getLogger("trace");
    private static YahooImportModule instance;
    public static final String MODULE_NAME = "Yahoo! WS";
    public static final String YAHOO_LAST_UPDATE  = "YAHOO_LAST_UPDATE";

    /**
     * These are the columns shown when browsing downloaded orders; YahooAccount returns this same
     * array.
     */
    public static final SemiAbstractTableColumn[] BROWSER_COLUMNS = {
            OrderTableColumn.PRIMARY_ID.getColumnValue(),
            OrderTableColumn.ORDER_NUMBER.getColumnValue(),
            OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
            OrderTableColumn.SHIP_TO.getColumnValue(),
            OrderTableColumn.ORDER_DATE.getColumnValue(),
            OrderTableColumn.TOTAL.getColumnValue(),
            OrderTableColumn.ITEM_COUNT.getColumnValue(),
            OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue()
    };

    @NotNull
    public String getName() {
        return "Yahoo! Web Services based Order Importer ";
    }

    public String getDescription() {
        return "Imports orders and Updates orders to Yahoo! Store.";
    }

    public YahooImportModule() {instance = this;}

    public String getDebugName() {return "Yahoo! Importer Module V" + getVersion();}

    /**
     * Returns the stored module, building a new one only when none exists yet.
     */
    public static synchronized YahooImportModule getInstance() {
        if (instance == null) {
            instance = new YahooImportModule();
        }
        return instance;
    }

    public boolean initialize() {
        pluginUI = new YahooImportModulePluginUI(this);
        // Points the shared instance at this module, even if getInstance built a different one
        // earlier.
        instance = this;
        trace.debug("Initializing Yahoo! Import module");
        return super.initialize();
    }

    public String getOrdersName() {
        return "Yahoo! WS";
    }

    public String getOrdersSourceName() {
        return "Yahoo! WS";
    }
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return BROWSER_COLUMNS;
    }

    protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
        return new YahooAccount(this, configuration);
    }

    public AccountType getAccountType() {
        return YahooAccount.YAHOO_ACCOUNT_TYPE;
    }
    public List<Importer> getImporters() {
        ArrayList<Importer> importers = new ArrayList<Importer>();
        // Each account is cast to YahooAccount, the type that createAccountFromConfiguration
        // builds; an account of any other type would throw ClassCastException here.
        for (Account a : getAccounts())
            importers.add((YahooAccount) a);
        return importers;
    }

    public void handleLink(@NotNull String link) {
        // Only links that begin with "settings" are handled; any other link is logged as an error
        // and otherwise ignored.
        if (link.startsWith("settings")) {
            handleSettingsLink(link);
        } else {
            log.error("Unable to handle link " + link);
        }
    }

}
