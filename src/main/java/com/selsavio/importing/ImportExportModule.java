/*
 * Base class for plugin modules that import orders. Nearly every optional capability (parser, file
 * filters, exporter, download and remove tasks, order names) throws UnsupportedOperationException
 * or reports false until a subclass overrides it. The module is its own single Importer, so
 * getImporters returns a one-element list containing this. Import bookkeeping (last view import
 * time, last auto-import time, last imported order time, auto-import period) goes through
 * getSetting and setSetting under the attribute names declared below, with times stored as the
 * string form of a DBLong. The date ranges for viewing imports come from the static DateRange
 * list.
 */
package com.selsavio.importing;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.Period;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.importing.CoreImportExportModule;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.data.LegacyParserOrderImporter;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.orderbrowser.ImportOrdersBrowserController;
import com.selsavio.orders.Parser;
import com.selsavio.registration.accounts.StoreAccount;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public abstract class ImportExportModule extends CoreImportExportModule implements Importer {

	/**
	 * Columns shown by the import orders browser unless a subclass overrides
	 * getImportOrdersBrowserColumns. Every call returns this same array instance, so changing its
	 * elements affects every module that uses the default.
	 */
	public static final SemiAbstractTableColumn[] DEFAULT_IMPORT_ORDER_BROWSER_COLUMNS = {
		OrderTableColumn.PRIMARY_ID.getColumnValue(),
		OrderTableColumn.ORDER_NUMBER.getColumnValue(),
		OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
		OrderTableColumn.SHIP_TO.getColumnValue(),
		OrderTableColumn.ORDER_DATE.getColumnValue(),
		OrderTableColumn.CALCULATED_WEIGHT.getColumnValue()
	};
	
	/**
	 * Set from outside through setImportExportProgramInterface and null until then, so readers
	 * must check it.
	 */
	@Nullable
	protected ImportExportProgramInterface programInterface = null;
	

	// For storing last view import time: DB attribute name
	public static final String LAST_VIEW_IMPORT_TIME = "LAST_VIEW_IMPORT_TIME";
	/**
	 * Setting names for the auto-import period code and the two auto-import timestamps, read and
	 * written by the auto-import methods below.
	 */
	public static final String AUTOIMPORT_PERIOD = "AUTOIMPORT_PERIOD";
	public static final String AUTOIMPORT_LASTTIME = "AUTOIMPORT_LASTTIME";
	public static final String AUTOIMPORT_LASTORDERTIME = "AUTOIMPORT_LASTORDERTIME";
	
	public void setImportExportProgramInterface(ImportExportProgramInterface mpi) {
		programInterface = mpi;
	}
	
	@Nullable
	public ImportExportProgramInterface getImportExportProgramInterface() {
		return programInterface;
	}

	public boolean hasImporterFunctionality() {
		return false;
	}
	
	@Override
	public boolean hasImporterComboLine() {
		return false;
	}
	
	@NotNull
	public List<Importer> getImporters() {
		// The module acts as its own single importer, and Importers flattens these lists across
		// all modules. Arrays.asList gives a fixed-size list, so callers cannot add to it.
		return Arrays.asList((Importer)this);
	}
	
	/**
	 * Disable all autoimport for all accounts for this module.
	 */
	private void disableAutoImportConfigurations() {
		// Each account of this module is cast to StoreAccount, so an account of another type
		// raises ClassCastException here. Accounts without a configuration are skipped.
		for(Account account : getAccounts()) {
			StoreAccount storeAccount = (StoreAccount) account;
			AutoImportConfiguration autoImportConfiguration = storeAccount.getAutoImportConfiguration();
			if (autoImportConfiguration != null) {
				autoImportConfiguration.deactivate();
			}
		}
	}
	
	@Override
	public void deinitialize() {
		// Auto-import is switched off for every account before the base class deinitializes the
		// module.
		disableAutoImportConfigurations();
		
		super.deinitialize();
	}
	
	@Override
	public String getParserComboLine() {
		// Default for modules without a parser combo line. Importers.getByName asks for it only
		// when hasImporterComboLine is true, and by default it is false.
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide a parser combo line.");
	}
	
	public Parser getParser() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide a parser.");
	}
	
	@NotNull
	public String getImportProgressTitleBarString() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide an importer.");
	}
	
	@NotNull
	public String[][] getManualFileFilter() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide an file filter.");
	}
	
	@NotNull
	public FileFilter getAutoFileFilter() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide an file filter.");
	}

    public boolean hasExporter() {
        return false;
    }

	@NotNull
	public Collection2FileExporter getExporter(File outFile, long[] collection) {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide an exporter.");
	}

	@Override
	public OrderImporter getOrderImporter() {
		// Wraps getParser(), so on a module that does not override getParser this throws
		// UnsupportedOperationException as soon as it is called.
		return new LegacyParserOrderImporter(this, getParser());
	}


	// ------------------------------------------------------------------------------------------------------------------------
	// Importing Interface Implementation
	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * The name of the orders provided by this module.
	 */
	@Override
	public String getOrdersName() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " does not provide a name for it's orders");
	}
	
	/**
	 * Name of the orders source. It is used to tag imported orders
	 * ("source" field) and to build the shadow namespace name.
	 */
	@Override
	public String getOrdersSourceName() {
		throw new UnsupportedOperationException("Plugin " + getDebugName()  + " does not provide a source name for it's orders");
	}
	
	/**
	 * Returns id of store; null by default.
	 */
	@Nullable
	@Override
	public String getStoreId() {
		return null; 
	}

	/**
	 * Makes shadow namespace name unique for this source.
	 * Name starts with "forimport." and finishes with source name.
	 */ 
	@NotNull
	@Override
	public String getShadowOrdersNamespace() {
		// For example, a source name of shop gives forimport.shop. It throws like
		// getOrdersSourceName until that method is overridden. The shadow order tasks use this
		// value as the namespace for downloaded orders.
		return "forimport." + getOrdersSourceName();
	}
	
	@Override
	public DownloadOrdersTask createDownloadOrdersTask() throws Exception {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " doesn't provide an ability to download orders. Download orders task should be implemented in this module.");
	}
	
	@Override
	public boolean isFullOrdersDownloadNeeded() {
		return false;
	}

	@Nullable
	@Override
	public DownloadGivenOrdersTask createDownloadGivenOrdersTask() {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " doesn't provide an ability to download given orders. Download given orders task should be implemented in this module.");
	}

	
	@Override
	public boolean isOrdersRemoveNeeded() {
		return false;
	}

	@Nullable
	@Override
	public RemoveGivenOrdersTask createRemoveGivenOrdersTask() throws Exception {
		throw new UnsupportedOperationException("Plugin " + getDebugName() + " doesn't provide an ability to remove given orders. Remove given orders task should be implemented in this module.");
	}

	@NotNull
	public static DateTime beginningOfToday() {
		// Midnight at the start of the current day in the default time zone, as a DateTime.
		return new DateMidnight().toDateTime();
	}
	
	@NotNull 
	public static DateTime daysBack(int days) {
		// For example, daysBack(7) is today's midnight minus seven days, and daysBack(0) equals
		// beginningOfToday().
		return beginningOfToday().minusDays(days);
	}
	
	/**
	 * Named import date range: an Option with a description and a code, plus an optional start
	 * date. Ranges built through the three-argument constructor add themselves to standardRanges.
	 */
	public static class DateRange extends Option {
		/**
		 * Must stay declared before the constants below. Static fields initialize in textual
		 * order, and each constant's constructor adds itself to this list.
		 */
		@NotNull public static OptionList standardRanges = new OptionList();
		
		/**
		 * These start dates are computed once, when DateRange is first initialized, relative to
		 * that day's midnight. A year counts as 365 days and two years as 730.
		 */
		public static final DateRange TODAY = new DateRange("Today's Orders", "TODAY", beginningOfToday()); 
		public static final DateRange LAST_3_DAYS = new DateRange("Last 3 Days", "LAST_3_DAYS", daysBack(3));
		public static final DateRange LAST_7_DAYS = new DateRange("Last 7 Days", "LAST_7_DAYS", daysBack(7));
		public static final DateRange LAST_30_DAYS = new DateRange("Last 30 Days", "LAST_30_DAYS", daysBack(30));
		public static final DateRange LAST_90_DAYS = new DateRange("Last 90 Days", "LAST_90_DAYS", daysBack(90)); 
		public static final DateRange ONE_YEAR_AGO = new DateRange("One Year Ago", "ONE_YEAR_AGO", daysBack(365)); 
		public static final DateRange TWO_YEARS_AGO = new DateRange("Two Years Ago", "TWO_YEARS_AGO", daysBack(730));
		
		/**
		 * We can start import orders from this moment or 
		 * this field can be null if we want import all orders. */
		@Nullable
		private final DateTime startDate;
		
		
		/**
		 * Creates import range based on calculated date and
		 * adds it to the standard ranges list */
		public DateRange(@NotNull String description, @NotNull String code, @NotNull DateTime startDate) {
			this(description, code, startDate, true);
		}
		
		/**
		 * With standard set to false, the range is not added to the shared list, so it appears
		 * only where the caller places it.
		 */
		public DateRange(@NotNull String description, @NotNull String code, @Nullable DateTime startDate, boolean standard) {
			super(description, code);
			this.startDate = startDate;
			if (standard) {
				standardRanges.add(this);
			}
		}
		
		@Nullable
		public DateTime getStartDate() {
			return startDate;
		}
	}
	
	/**
	 * Inner, non-static class, so each instance belongs to one module. Its start date is read live
	 * from that module's last view import time instead of being fixed at construction, and it is
	 * null before the first view import.
	 */
	public class NewOrdersDateRange extends DateRange {
		public NewOrdersDateRange() {
			super("New Since Last Import", "NEW_ORDERS", null, /*standard=*/false);
		}
		
		@Nullable
		@Override
		public DateTime getStartDate() {
			return getLastViewImportTime();
		}
	}
	
	@NotNull
	@Override
	public OptionList getViewImportDateRanges() {
		// Returns the shared static list itself, so every module shows the same standard ranges;
		// NewOrdersDateRange is not among them.
		return DateRange.standardRanges;
	}

	/**
	 * null if there were never any import */
	@Nullable
	public DateTime getLastViewImportTime() {
		try {
			// An unset setting surfaces as DBUnsetException, which becomes null, meaning no view
			// import yet.
			return DBLong.of(getSetting(LAST_VIEW_IMPORT_TIME), true).asDateTime();
		} catch (DBUnsetException e) {
			return null;
		}
	}

	@Override
	public void setLastViewImportTime(DateTime lastImportTime) {
		// Stored as the string form of DBLong.of(time), which getLastViewImportTime parses back
		// into a DateTime.
		setSetting(LAST_VIEW_IMPORT_TIME, DBLong.of(lastImportTime).toString());
	}
	
	@Override
	public boolean hasImportOrdersBrowser() {
		return false;
	}
	
	@Override
	public void openImportOrdersBrowser() {
		// The controller is created with the main window's shell and this module. The instance is
		// not kept here.
		new ImportOrdersBrowserController(MainFrame.getShell(), this);
	}
	
	@Override
	public SemiAbstractTableColumn[] getImportOrdersBrowserColumns() {
		return DEFAULT_IMPORT_ORDER_BROWSER_COLUMNS;
	}
	
	@Override
	@Nullable
	public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input input) {
		return null;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Auto Importing Interface Implementation
	// ---------------------------------------------------------------------------------------------
	@Override
	public final boolean hasAutoImportSupport() {
		// Final, so support depends only on whether getAutoImportConfiguration returns a
		// configuration. With the default below, it is false.
		return getAutoImportConfiguration() != null;
	}


	@Override
	@Nullable
	public AutoImportConfiguration getAutoImportConfiguration() {
		return null;
	}
	

	@Override
	public void setLastImportedOrderTime(DateTime lastImportedOrderTime) {
		// Uses the same storage scheme as the last view import time, under
		// AUTOIMPORT_LASTORDERTIME.
		setSetting(AUTOIMPORT_LASTORDERTIME, DBLong.of(lastImportedOrderTime).toString());
	}
	
	@Override
	@Nullable
	public DateTime getLastImportedOrderTime() {
		try {
			return DBLong.of(getSetting(AUTOIMPORT_LASTORDERTIME), true).asDateTime();
		} catch (DBUnsetException e) {
			return null;
		}
	}
	
	@Override
	public void setLastAutoImportTime(DateTime lastAutoImportTime) {
		setSetting(AUTOIMPORT_LASTTIME, DBLong.of(lastAutoImportTime).toString());
	}
	
	@Override
	@Nullable
	public DateTime getLastAutoImportTime() {
		try {
			return DBLong.of(getSetting(AUTOIMPORT_LASTTIME), true).asDateTime();
		} catch (DBUnsetException e) {
			return null;
		}
	}
	
	@Override
	public void setAutoImportPeriod(@NotNull Period period) {
		// Only the period's code is stored, and getAutoImportPeriod looks it up again in
		// Period.values.
		setSetting(AUTOIMPORT_PERIOD, period.code);
	}
	
	@Override
	@Nullable
	public Period getAutoImportPeriod() {
		return Period.values.getByCode(DBString.of(getSetting(AUTOIMPORT_PERIOD)));
	}
	
	/**
	 * Hyperlink handling: the text after the 9-character prefix of the link
	 * is the store id of the account whose settings should be opened.
	 *
	 * @param link parameter
	 */
	protected void handleSettingsLink(@NotNull String link) {
		// A link shorter than nine characters makes substring throw
		// StringIndexOutOfBoundsException. Each account is cast to StoreAccount. Only the first
		// account whose store id matches gets the notification, and then the loop stops; if none
		// match, nothing is posted.
		final String storeId = link.substring(9);
		for(Account account : getAccounts()) {
			final StoreAccount storeAccount = (StoreAccount) account;
			if (storeAccount.getStoreId().equals(storeId)) {
				NotificationCenter.defaultCenter().postNotification("UserDidFollowAccountSettingsLinkNotification", storeAccount);
				break;
			}
		}
	}


	@Override
	@NotNull
	public Period[] getAutoImportPeriods()
	{
		// Copies every known period into a new array, in the order Period.values holds them.
		return Period.values.toArray(new Period[0]);
	}
}
