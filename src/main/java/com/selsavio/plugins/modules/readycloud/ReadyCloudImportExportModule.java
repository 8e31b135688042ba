/*
 * Registers ReadyCloud as a manual order source, supplying its names, help text, import browser
 * columns, account type and accounts built from saved configuration. initialize installs the
 * plugin UI and stores this module as the static instance returned by getInstance. Orders are
 * imported through the accounts: getImporters exposes each account as an Importer, while
 * getOrderImporter returns null.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.data.OrderImporter;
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

public class ReadyCloudImportExportModule extends ImportExportWithAutomationModule {
	/**
	 * Holds the same nine columns that getImportOrdersBrowserColumns builds.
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
		OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue(),
	};
	/**
	 * Null until initialize runs.
	 */
	private static ReadyCloudImportExportModule instance;
    private static Logger trace = Logger.getLogger("trace");
	public static final String MODULE_NAME = "ReadyCloud";
	public static final String READYCLOUD = "ReadyCloud";
    Logger log = Logger.getLogger(ReadyCloudImportExportModule.class);

    @NotNull public String getHelpText() {
        return "Use ReadyShipper to import orders from ReadyCloud.";
    }

	public String getName() {
		return "ReadyCloud Importer";
	}

	public String getDescription() {
		return "Import orders from ReadyCloud.";
	}

	/**
	 * Creates an empty account when none exist, so a first account is always returned; the cast
	 * expects every account to be a ReadyCloudAccount.
	 */
	public ReadyCloudAccount getFirstAccount() {
		if (getAccounts().size() == 0) createEmptyAccount();
		return (ReadyCloudAccount) getAccounts().get(0);
	}

	public String getDebugName() {
		return "ReadyCloud Import Module V" + getVersion();
	}

    public static synchronized ReadyCloudImportExportModule getInstance() {
        return instance;
    }


    @Override
	public boolean initialize() {
		// The UI and the static instance are set before super.initialize, so both are in place
		// during the base class setup.
		pluginUI = new ReadyCloudImportExportModulePluginUI(this);
        instance = this;

		trace.debug("Initializing ReadyCloud Import module");
		return super.initialize();
	}
	
	@Override
	public void deinitialize() {
		super.deinitialize();
	}

	public boolean isAutomatic() {
		return false;
	}

	public String getOrdersName() {
		return READYCLOUD;
	}

	public String getOrdersSourceName() {
		return READYCLOUD;
	}

    public boolean hasImportOrdersBrowser() {
        return true;
    }

    /**
     * Builds a new array on each call, so a caller that changes the result cannot affect later
     * calls.
     */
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
            OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue(),
        };
    }

	public boolean hasImporterComboLine() {
		return true;
	}

	public String getParserComboLine() {
		return "ReadyCloud Import";
	}

	public OrderImporter getOrderImporter() {
		return null;
	}

	public AccountType getAccountType() {
		return ReadyCloudAccount.READYCLOUD_ACCOUNT_TYPE;
	}

	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new ReadyCloudAccount(this, configuration);
	}

    public List<Importer> getImporters() {
        ArrayList<Importer> importers = new ArrayList<Importer>();
        // Every account is cast to ReadyCloudAccount; an account of any other class would throw
        // ClassCastException here.
        for (Account a : getAccounts()) importers.add((ReadyCloudAccount)a);
        return importers;
    }
}
