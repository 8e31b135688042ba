/*
 * Connects a Volusion store importer to the import/export framework. A lazily created shared
 * instance, which `initialize` resets to whichever object the framework initializes, supplies
 * display names, file filters and browser columns. It also turns each configured account into an
 * importer. `getVolusion` copies one account's settings into a fresh `Volusion` web-service
 * object, and parsing is handed to another plugin looked up by id. The auto-import period is
 * stored as a module setting, and a missing value is read as "Off".
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.ImportExportWithAutomationModule;
import com.selsavio.importing.Importer;
import com.selsavio.orders.Parser;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.modules.volusion.ws.Volusion;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VolusionImportModule extends ImportExportWithAutomationModule {

	private static Logger log = Logger.getLogger(VolusionImportModule.class);
	/**
	 * Columns of the import orders browser, listed in the order they are shown.
	 */
	public static final SemiAbstractTableColumn[] IMPORT_ORDER_BROWSER_COLUMNS = { OrderTableColumn.PRIMARY_ID.getColumnValue(),
			OrderTableColumn.ORDER_NUMBER.getColumnValue(), OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
			OrderTableColumn.SHIP_TO.getColumnValue(), OrderTableColumn.ORDER_DATE.getColumnValue(),
			OrderTableColumn.TOTAL.getColumnValue(), OrderTableColumn.CALCULATED_WEIGHT.getColumnValue(),
			OrderTableColumn.ITEM_COUNT.getColumnValue(), OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue() };
	/**
	 * Assigned by `getInstance` when still null, and unconditionally by `initialize`, so the
	 * object the framework initializes replaces any one made lazily before it.
	 */
	private static VolusionImportModule instance;
	public static final String MODULE_NAME = "Volusion";
	public static final String VOLUSION_LAST_UPDATE = "VOLUSION_LAST_UPDATE";
	private static Logger trace = Logger.getLogger("trace");
	private static final String VOLUSION_AUTOIMPORT_PERIOD_SETTING = "VOLUSION_AUTOIMPORT_PERIOD";
	public static final String VOLUSION = "Volusion";
	public static final String openImportOrdersBrowser = "openImportOrdersBrowser";

	/**
	 * The UI gets a back-reference to this module, which its menu methods cast back to
	 * `VolusionImportModule`.
	 */
	public VolusionImportModule() {
		pluginUI = new VolusionImportModulePluginUI(this);
	}

	@NotNull
	public String getName() {
		return "Volusion Importer & Exporter";
	}

	/**
	 * Synchronized so two first callers cannot each create an instance; `initialize` writes the
	 * same field without taking this lock.
	 */
	public static synchronized VolusionImportModule getInstance() {
		if (instance == null)
			instance = new VolusionImportModule();
		return instance;
	}

	public String getHelpText() {
		return "Use ReadyShipper to import orders from a Volusion store. You can also choose to Auto-import periodically.\n";
	}

	public String getDescription() {
		return "Imports orders from Volusion XML API and Updates Shipment Information.";
	}

	public String getDebugName() {
		return "Volusion Import Module V" + getVersion();
	}

	public boolean hasImporterFunctionality() {
		return true;
	}

	/**
	 * When the list is empty, `createEmptyAccount` is relied on to add an account, or else
	 * `get(0)` throws. The cast holds for accounts built by `createAccountFromConfiguration`.
	 */
	public VolusionAccount getFirstAccount() {
		if (getAccounts().size() == 0) {
			createEmptyAccount();
		}
		return (VolusionAccount) getAccounts().get(0);
	}

	/**
	 * Each call builds a new `Volusion`, so later changes to the account are only picked up by
	 * calling again.
	 */
	public Volusion getVolusion(VolusionAccount account) {

		Volusion volusion = new Volusion();
		volusion.orderUrl = account.getOrderUrl().toString("");
		volusion.orderStatus = account.getOrderStatusesToImport().toString("");
		volusion.autoShipDrop = account.shouldAutoDropShip();
		volusion.importBoxDimension = account.getImportBoxDimensions();
		// A preference of 0 selects "Order_Comments", and every other value selects
		// "GiftWrapNote".
		volusion.msgPref = (account.getImportInMessagePreference() == 0 ? "Order_Comments" : "GiftWrapNote");
		volusion.shipService = account.getVolusionShipServicesInstance();
		return volusion;
	}

	public boolean hasImporterComboLine() {
		return true;
	}

	public String getParserComboLine() {
		return "Volusion Import";
	}

	@Override
	public String toString() {
		return getParserComboLine();
	}

	@Override
	public Parser getParser() {
		// The parser belongs to the plugin registered under this id. If the lookup yields null,
		// the call on it throws `NullPointerException`, and a plugin of another type fails the
		// cast.
		Plugin tp = PluginManager.getPluginById("SelsaVio Import/Export Module V1");
		return ((ImportExportModule) tp).getParser();
	}

	// for progress bar
	public String getImportProgressTitleBarString() {
		return "Volusion XML";
	}

	public String[][] getManualFileFilter() {
		return new String[][] { new String[] { "Volusion XML Files (*.xml)", "All Files (*.*)" },
				new String[] { "*.xml", "*.*" } };
	}

	/**
	 * Accepts names whose last four characters are ".xml" in any case, for example "orders.XML" or
	 * even ".xml". The length check keeps `substring` from getting a negative index on names
	 * shorter than four characters.
	 */
	public FileFilter getAutoFileFilter() {
		return new FileFilter() {
			public boolean accept(File file) {
				String filename = file.getName();
				return filename.length() > 3
						&& filename.substring(filename.length() - 4).equalsIgnoreCase(".xml");
			}
		};
	}

	public boolean hasTab() {
		return false;
	}

	public String getOrdersName() {
		return "Volusion";
	}

	public String getOrdersSourceName() {
		return "Volusion";
	}

	public boolean hasImportOrdersBrowser() {
		return true;
	}

	public boolean isFullOrdersDownloadNeeded() {
		return false;
	}

	@Override
	public boolean initialize() {
		instance = this;
		trace.info("Initializing Volusion Import & Export module");
		return super.initialize();
	}

	/**
	 * Any period other than exactly "Off" counts as automatic, including an empty string.
	 */
	public boolean isAutomatic() {
		return !"Off".equals(getPeriod());
	}

	/**
	 * A null setting maps to "Off"; otherwise the stored value is returned unchanged.
	 */
	public String getPeriod() {
		if (getSetting(VOLUSION_AUTOIMPORT_PERIOD_SETTING) == null)
			return "Off";
		return getSetting(VOLUSION_AUTOIMPORT_PERIOD_SETTING);
	}

	public void setPeriod(String period) {
		setSetting(VOLUSION_AUTOIMPORT_PERIOD_SETTING, period);
	}

	public AccountType getAccountType() {
		return VolusionAccount.VOLUSION_STORE_ACCOUNT_TYPE;
	}

	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new VolusionAccount(getAccountType(), this, configuration);
	}

	/**
	 * Every account is cast to `VolusionAccount`, which is itself the importer, so an account of
	 * another class would throw `ClassCastException` here.
	 */
	public List<Importer> getImporters() {
		ArrayList<Importer> importers = new ArrayList<Importer>();
		for (Account account : getAccounts()) {
			importers.add((VolusionAccount) account);
		}
		return importers;
	}

	/**
	 * Only links starting with "settings" are handled, and anything else is just logged as an
	 * error.
	 */
	public void handleLink(@NotNull String link) {
		if (link.startsWith("settings")) {
			handleSettingsLink(link);
			return;
		}
		log.error("Unable to handle link " + link);
	}

}
