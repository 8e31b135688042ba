/*
 * Connects ShopSite accounts to the import framework. It supplies the account type, builds a
 * ShopSiteAccount from each stored configuration and exposes every account as an importer. It also
 * turns an account's active credentials into a ShopSite request object. initialize creates the
 * plugin UI and records this object as the static instance for getInstance, then runs the base
 * initialization.
 */
package com.selsavio.plugins.modules.shopsite;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.Importer;
import com.selsavio.plugins.modules.shopsite.ws.ShopSite;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ShopSiteImportModule extends ImportExportModule {

  private static Logger log = Logger.getLogger(ShopSiteImportModule.class);

  /**
   * These are the columns of the import orders browser, and
   * ShopSiteAccount.getImportOrdersBrowserColumns returns this same array.
   */
  public static final SemiAbstractTableColumn[] IMPORT_ORDER_BROWSER_COLUMNS = new SemiAbstractTableColumn[] {
      OrderTableColumn.PRIMARY_ID.getColumnValue(), OrderTableColumn.ORDER_NUMBER.getColumnValue(),
      OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(), OrderTableColumn.SHIP_TO.getColumnValue(),
      OrderTableColumn.ORDER_DATE.getColumnValue(), OrderTableColumn.TOTAL.getColumnValue()};

  /**
   * Holds null until initialize runs.
   */
  private static ShopSiteImportModule instance = null;
  private static Logger trace = Logger.getLogger("trace");

  public static final String SHOPSITE = "ShopSite";

  @NotNull
  @Override
  public String getName() {
    return "ShopSite Importer";
  }

  @Override
  public String getDescription() {
    return "Imports orders from a ShopSite account.";
  }

  /**
   * The generic username, password and URL getters follow the account's OAuth flag. In OAuth mode,
   * the request therefore receives the client id, secret key and authorization URL. The
   * authorization code is copied in both modes.
   */
  public ShopSite getShopSite(ShopSiteAccount account) {
    ShopSite shopsite = new ShopSite();
    shopsite.username = account.getUsername();
    shopsite.password = account.getPassword();
    shopsite.url = account.getUrl();
    shopsite.isOauth = account.isOauthAuthorization().isTrue();
    shopsite.authCode = account.getAuthorizationCode().toString("");
    return shopsite;
  }

  @Override
  public String getDebugName() {
    return "ShopSite Importer Module V" + getVersion();
  }

  /**
   * Returns null if initialize has not run yet.
   */
  public static synchronized ShopSiteImportModule getInstance() {
    return instance;
  }

  @Override
  public boolean initialize() {
    pluginUI = new ShopSiteImportModulePluginUI(this);
    this.instance = this;
    trace.debug("Initializing ShopSite Import module");
    return super.initialize();
  }

  @Override
  public void deinitialize() {
    super.deinitialize();
  }

  @Override
  public boolean hasImportOrdersBrowser() {
    return true;
  }

  @Override
  public String getOrdersName() {
    return "ShopSite";
  }

  @Override
  public String getOrdersSourceName() {
    return ShopSiteAccount.ORDERS_SOURCE;
  }

  @Override
  public boolean hasImporterComboLine() {
    return true;
  }

  @Override
  public String getParserComboLine() {
    return "ShopSite Import";
  }

  @Override
  public AccountType getAccountType() {
    return ShopSiteAccount.SHOPSITE_STORE_ACCOUNT_TYPE;
  }

  @Override
  protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
    // Every account built here shares this module, which ShopSiteAccount.getShopSiteModule relies
    // on when it casts its module.
    return new ShopSiteAccount(getAccountType(), this, configuration);
  }

  @Override
  public List<Importer> getImporters() {
    ArrayList<Importer> importers = new ArrayList<Importer>();
    // The cast assumes every account came from createAccountFromConfiguration. Each account serves
    // directly as its own importer.
    for (Account a : getAccounts()) {
      importers.add((ShopSiteAccount)a);
    }
    return importers;
  }

  @Override
  public void handleLink(@NotNull String link) {
    // Links that start with "settings" go to the base settings handler. Any other link is only
    // logged as an error.
    if (link.startsWith("settings")) {
      handleSettingsLink(link);
    } else {
      log.error("Unable to handle link " + link);
    }
  }
}
