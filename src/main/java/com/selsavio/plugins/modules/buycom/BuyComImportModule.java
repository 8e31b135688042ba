/*
 * Plugin module that ties the Buy.com accounts to the importer framework. initialize records this
 * module as the static instance and builds its UI. It then loads the built-in order map from the
 * jar and registers it with OrderMapManager. getOrderImporter wraps that map in a new
 * CSVMapParser, which BuyComDownloadOrdersTask reaches through getInstance, so initialize has to
 * run before any download. Accounts are built from configuration as BuyComAccount, which the casts
 * here and in the other classes rely on. Links starting with "update/" are routed to the matching
 * accounts' update handlers.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.plugins.ordermaps.CSVMapParser;
import com.selsavio.cordage.plugins.ordermaps.OrderMap;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportWithAutomationModule;
import com.selsavio.importing.Importer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BuyComImportModule extends ImportExportWithAutomationModule {

    /**
     * The same column list that BuyComAccount returns; the module's own
     * getImportOrdersBrowserColumns builds an equal array on each call.
     */
    public static final SemiAbstractTableColumn[] IMPORT_ORDER_BROWSER_COLUMNS = {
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

    /**
     * Set only by initialize, so getInstance returns null before that.
     */
    private static BuyComImportModule instance;
    private static Logger trace = Logger.getLogger("trace");

    public static final String MODULE_NAME = "Buy.com";
    public static final String BUYCOM = "Buy.com";
    public static final String BUYCOM_LAST_UPDATE = "BUYCOM_LAST_UPDATE";

    /**
     * Loaded in initialize; if loading fails it stays null, and getOrderImporter passes that null
     * to CSVMapParser.
     */
    private OrderMap buyComImportMap;
    Logger log = Logger.getLogger(BuyComImportModule.class);

    @Override
    @NotNull
    public String getHelpText() {
		return "Use ReadyShipper to import and update orders from/to Buy.com account.";
	}

	public String getName() {
        return "Buy.com Importer";
    }

    public String getDescription() {
        return "Imports orders from and update orders to Buy.com account.";
    }

    /*
     * Returns the first account, creating an empty one if there is none.
     */
    public BuyComAccount getFirstAccount() {
        if (getAccounts().size()==0) createEmptyAccount();
        return (BuyComAccount)getAccounts().get(0);
    }
    
    @Override
    public String getDebugName() {
        return "Buy.com Importer Module V" + getVersion();
    }

    public static synchronized BuyComImportModule getInstance() {
        return instance;
    }

    @Override
    public boolean initialize() {
        pluginUI = new BuyComImportModulePluginUI(this);
        // Set before the map is loaded, so getInstance works even when loading the map fails.
        instance = this;

        trace.debug("Initializing Buy.com Import module");

        // load built-in order maps
        try {
            // A failure to read or parse the map is only logged; initialization goes on and
            // returns the result of super.initialize.
            buyComImportMap = OrderMap.create("BuyCom", CoreUtil.readFileFromJar(BuyComImportModule.class, "/BuycomMapImport.rsmap"));
            buyComImportMap.isBuiltin = true;
            OrderMapManager.getInstance().addMap(buyComImportMap);
        } catch (Exception ex) {
            log.error("Unable to load Buy.com import map", ex);
        }

        return super.initialize();
    }

    @Override
    public void deinitialize() {
        super.deinitialize();
    }

    @Override
    public boolean isAutomatic() {
        return false;
    }

    public String getOrdersName() {
        return "Buy.com";
    }

    public String getOrdersSourceName() {
        return "Buy.com";
    }

    @Override
    public boolean hasImportOrdersBrowser() {
        return true;
    }

    @Override
    public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
        return new SemiAbstractTableColumn[] {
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
    }

    @Override
    public boolean hasImporterComboLine() {
        return true;
    }

    @Override
    public String getParserComboLine() {
        return "Buy.com Import";
    }

    @Override
    public void handleLink(String link) {
        if (link.startsWith("settings/")) {
            handleSettingsLink(link);
        } else if (link.startsWith("update/")) {
            // Drops the seven characters of "update/" and takes the text up to the next slash as
            // the store id. The remainder after that slash goes to every account with a matching
            // id. For example, "update/42/confirm" sends "confirm" to the accounts whose id is
            // "42".
            link = link.substring(7);
            String storeId = link.split("/")[0];
            for (Account account: this.getAccounts()) {
                BuyComAccount acc = (BuyComAccount)account;
                if (acc.getStoreId().equals(storeId)) {
                    acc.updateOrders.handleLink(link.substring(storeId.length()+1));
                }
            }
        } else {
            log.error("Unable to handle link "+link);
        }
    }

    @Override
    public OrderImporter getOrderImporter() {
        // Each call returns a new parser over the same shared map, so parsing state is never
        // carried from one file to the next.
        return new CSVMapParser(buyComImportMap);
    }

    @Override
    public AccountType getAccountType() {
        return BuyComAccount.BUYCOM_STORE_ACCOUNT_TYPE;
    }

    @Override
    protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
        // Every account this module creates is a BuyComAccount, which the casts in getImporters,
        // handleLink and getFirstAccount depend on.
        return new BuyComAccount(getAccountType(), this, configuration);
    }

    @Override
    public List<Importer> getImporters() {
        ArrayList<Importer> importers = new ArrayList<Importer>();
        for (Account a: getAccounts()) importers.add((BuyComAccount)a);
        return importers;
    }
}
