/*
 * Plugin module that registers WooCommerce as an order source. It creates a WooCommerceAccount for
 * each stored configuration and offers every account as an importer. The latest constructed or
 * initialized instance is kept in a static field for getInstance. The browser columns defined here
 * are also what each account returns, and the plugin UI is built in the constructor.
 */
package com.selsavio.plugins.modules.woocommerce;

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

public class WooCommerceImportModule extends ImportExportWithAutomationModule {

    private static Logger log = Logger.getLogger(WooCommerceImportModule.class);

    /**
     * Returned by every WooCommerceAccount's getImportOrdersBrowserColumns, so a change here
     * applies to all accounts at once.
     */
    public static final SemiAbstractTableColumn[] BROWSER_COLUMNS = new SemiAbstractTableColumn[] {
        OrderTableColumn.PRIMARY_ID.getColumnValue(),
        OrderTableColumn.ORDER_NUMBER.getColumnValue(),
        OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
        OrderTableColumn.SHIP_TO.getColumnValue(),
        OrderTableColumn.ORDER_DATE.getColumnValue(),
        OrderTableColumn.TOTAL.getColumnValue(),
        OrderTableColumn.CALCULATED_WEIGHT.getColumnValue(),
        OrderTableColumn.ITEM_COUNT.getColumnValue(),
        OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue(),
    };

    private static WooCommerceImportModule instance;
    private static Logger trace = Logger.getLogger("trace");
    public static final String MODULE_NAME = "WooCommerce";

    public static final String WOOCOMMERCE_LAST_UPDATE = "WOOCOMMERCE_LAST_UPDATE";

    @NotNull
    @Override
    public String getHelpText() {
        return "Use ReadyShipper to import orders from WooCommerce account.";
    }

    @NotNull
    @Override
    public String getName() {
        return "WooCommerce Importer and Exporter";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Imports orders from and posts orders back to WooCommerce account.";
    }

    public WooCommerceImportModule() {
        // The UI is given this module before instance is set; its hasMenuItems later asks the
        // module whether any account exists.
        pluginUI = new WooCommerceImportModulePluginUI(this);
        instance = this;
    }

    @NotNull
    @Override
    public String getDebugName() {
        return "WooCommerce Importer Module V" + getVersion();
    }

    /**
     * Returns null until a module has been constructed.
     */
    public synchronized static WooCommerceImportModule getInstance() {
        return instance;
    }

    @Override
    public boolean initialize() {
        // Reassigned here so that the instance actually being initialized is the one getInstance
        // returns.
        instance = this;
        trace.debug("Initializing WooCommerce Import module");

        return super.initialize();
    }

    @Override
    public boolean isAutomatic() {
        return false;
    }

    @NotNull
    @Override
    public String getOrdersName() {
        return "WooCommerce";
    }

    @NotNull
    @Override
    public String getOrdersSourceName() {
        return "WooCommerce";
    }

    @Override
    public boolean isFullOrdersDownloadNeeded() {
        return true;
    }

    @Override
    public AccountType getAccountType() {
        return WooCommerceAccount.WOOCOMMERCE_ACCOUNT_TYPE;
    }

    @NotNull
    @Override
    protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
        return new WooCommerceAccount(this, configuration);
    }

    @NotNull
    @Override
    public List<Importer> getImporters() {

        ArrayList<Importer> importers = new ArrayList<>();

        // Each account is itself the importer; the cast assumes every account came from
        // createAccountFromConfiguration, and any other type would throw ClassCastException.
        for (Account account : getAccounts()) {
            WooCommerceAccount woocommerceAccount = (WooCommerceAccount) account;
            importers.add(woocommerceAccount);
        }

        return importers;
    }

    @Override
    public void handleLink(@NotNull String link) {
        // Only links beginning with "settings" are handled, by the inherited settings handler; any
        // other link is logged, not thrown.
        if(link.startsWith("settings")) {
            handleSettingsLink(link);
        } else {
            log.error("Unable to handle link " + link);
        }
    }
}
