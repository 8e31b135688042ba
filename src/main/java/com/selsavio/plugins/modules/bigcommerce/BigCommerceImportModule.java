/*
 * Connects BigCommerce store accounts to the importing framework as an import/export module that
 * can be automated. It keeps the most recently constructed or initialized module in a static field
 * for getInstance. It builds each account from its saved configuration and hands every account to
 * the framework as an Importer. For a given account it also produces a BigCommerce client loaded
 * with that account's credentials, weight setting and coupons URL. Settings links are routed to
 * the base class, and the plugin UI is created when the module initializes.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportWithAutomationModule;
import com.selsavio.importing.Importer;
import com.selsavio.plugins.modules.bigcommerce.ws.BigCommerce;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BigCommerceImportModule extends ImportExportWithAutomationModule {

    private static Logger log = Logger.getLogger(BigCommerceImportModule.class);

    /**
     * Columns shown in the import orders browser, in this order, which hasImportOrdersBrowser
     * enables.
     */
    public final static SemiAbstractTableColumn[] IMPORT_ORDER_BROWSER_COLUMNS = {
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
     * Static handle set by both the constructor and initialize, so it points at whichever instance
     * ran last; it stays null until one is built.
     */
    private static BigCommerceImportModule instance;

    private static Logger trace = Logger.getLogger("trace");

    public final static String MODULE_NAME = "BigCommerce";

    public static final String BIGCOMMERCE_LAST_UPDATE = "BIGCOMMERCE_LAST_UPDATE";
    public static final String BIGCOMMERCE = "BigCommerce";

    @Override
    @NotNull
    public String getHelpText() {
        return "Use ReadyShipper to import and update orders from/to BigCommerce account.";
    }

    @Override
    public String getName() {
        return "BigCommerce Importer";
    }

    @Override
    public String getDescription() {
        return "Imports orders from and update orders to BigCommerce account.";
    }

    public BigCommerceImportModule() {
        instance = this;
    }

    /**
     * Creates an empty account first when none exist, then returns the first account cast to
     * BigCommerceAccount.
     */
    public BigCommerceAccount getFirstAccount() {
        if (getAccounts().size() == 0) {
            createEmptyAccount();
        }
        return (BigCommerceAccount) getAccounts().get(0);
    }

    /**
     * Builds a new client on each call by copying the account's current settings into its public
     * fields, so later account edits need a new call to take effect.
     */
    public BigCommerce getBigCommerce(BigCommerceAccount account) {
        BigCommerce bigCommerce = new BigCommerce();
        bigCommerce.username = account.getBigCommerceUsername().toString("");
        bigCommerce.key = account.getUserKey().toString("");
        bigCommerce.weight = account.getImportWeight().toString("");
        bigCommerce.couponsUrl = account.getCouponsUrl();
        return bigCommerce;
    }

    @Override
    public String getDebugName() {
        return "BigCommerce Importer Module V" + getVersion();
    }

    public synchronized static BigCommerceImportModule getInstance() {
        return instance;
    }

    @Override
    public boolean initialize() {
        // The plugin UI is created before super.initialize runs, so the base initialization can
        // already see it.
        pluginUI = new BigCommerceImportModulePluginUI(this);
        instance = this;

        trace.debug("Initializing BigCommerce Import module");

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

    @Override
    public String getOrdersName() {
        return "BigCommerce";
    }

    @Override
    public String getOrdersSourceName() {
        return BigCommerceImportModule.BIGCOMMERCE;
    }

    @Override
    public boolean hasImportOrdersBrowser() {
        return true;
    }

    @Override
    public boolean hasImporterComboLine() {
        return true;
    }

    @Override
    public String getParserComboLine() {
        return "BigCommerce Import";
    }

    @Override
    public void handleLink(@NotNull String link) {
        // Only links that start with "settings" are handled; any other link is logged as an error
        // and otherwise ignored.
        if (link.startsWith("settings")) {
            handleSettingsLink(link);
        } else {
            log.error("Unable to handle link " + link);
        }
    }

    @Override
    public AccountType getAccountType() {
        return BigCommerceAccount.BIGCOMMERCE_STORE_ACCOUNT_TYPE;
    }

    @Override
    protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
        // Each account is built with this module's account type and a back reference to the
        // module, which lets getImporters cast every account to BigCommerceAccount.
        return new BigCommerceAccount(getAccountType(), this, configuration);
    }

    @Override
    public List<Importer> getImporters() {
        // Returns a fresh list on each call, with the accounts in the order getAccounts gives
        // them.
        ArrayList<Importer> importers = new ArrayList<Importer>();

        for (Account account : getAccounts()) {
            importers.add((BigCommerceAccount) account);
        }

        return importers;
    }
}
