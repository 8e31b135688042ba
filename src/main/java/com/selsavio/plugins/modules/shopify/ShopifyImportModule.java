/*
 * Registers Shopify as an order source. It supplies the account type, builds a ShopifyAccount for
 * each stored configuration, and offers those accounts as importers. The most recently constructed
 * or initialized module is kept in a static field for getInstance. initialize installs the plugin
 * UI before delegating to the superclass, and the module reports itself as not automatic.
 */
package com.selsavio.plugins.modules.shopify;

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

public class ShopifyImportModule extends ImportExportWithAutomationModule {

	private static Logger log = Logger.getLogger(ShopifyImportModule.class);

	/**
	 * Columns shown when browsing importable orders; ShopifyAccount.getImportOrdersBrowserColumns
	 * returns this shared array itself.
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
																									OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue() 
																								};


	private static ShopifyImportModule instance;
	private static Logger trace = Logger.getLogger("trace");

	public static final String MODULE_NAME = "Shopify";
	public static final String SHOPIFY_LAST_UPDATE = "SHOPIFY_LAST_UPDATE";

	@Override
	@NotNull
	public String getHelpText() {
		return "Use ReadyShipper to import orders from Shopify account.";
	}

	@Override
	public String getName() {
		return "Shopify Importer and Exporter";
	}

	@Override
	public String getDescription() {
		return "Imports orders from and posts orders back to Shopify account.";
	}

	public ShopifyImportModule() {
		// getInstance returns null until a module has been constructed, and each new module
		// replaces the previous one.
		instance = this;
	}

	public String getDebugName() {
		return "Shopify Importer Module V" + getVersion();
	}

	public synchronized static ShopifyImportModule getInstance() {
		return instance;
	}

	public boolean initialize() {
		// The UI is created before super.initialize runs, so it is already in place during
		// superclass initialization.
		pluginUI = new ShopifyImportModulePluginUI(this);
		instance = this;
		trace.debug("Initializing Shopify Import module");
		return super.initialize();
	}

	@Override
	public boolean isAutomatic() {
		return false;
	}

	@Override
	public String getOrdersName() {
		return "Shopify";
	}
	public String getOrdersSourceName() {
		return "Shopify";
	}

	public AccountType getAccountType() {
		return ShopifyAccount.SHOPIFY_ACCOUNT_TYPE;
	}
	
	protected Account createAccountFromConfiguration(
			ModuleConfiguration configuration) {
		return new ShopifyAccount(this, configuration);
	}
	
	@Override
	public List<Importer> getImporters() {
		ArrayList<Importer> importers = new ArrayList<Importer>();
		// Relies on every account being a ShopifyAccount, as createAccountFromConfiguration builds
		// them; any other type throws ClassCastException here.
		for (Account account : getAccounts())
			importers.add((ShopifyAccount) account);
		return importers;
	}

	@Override
	public void handleLink(@NotNull String link) {
		// Only links starting with "settings" are dispatched, and all others are just logged as
		// errors.
		if (link.startsWith("settings"))
			handleSettingsLink(link);
		else
			log.error("Unable to handle link " + link);
	}

}
