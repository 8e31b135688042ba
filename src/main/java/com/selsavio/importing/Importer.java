package com.selsavio.importing;

import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.autoimport.Period;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.data.SemiAbstractTableColumn;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Contract between one order source and the import UI, browser and auto-import scheduler.
 */
public interface Importer {
	
	public boolean hasImporterComboLine();
	/**
	 * Importers.getByName matches this value, and only when hasImporterComboLine is true.
	 */
	public String getParserComboLine();


	public boolean hasImportOrdersBrowser();
	public void openImportOrdersBrowser();
	public SemiAbstractTableColumn[] getImportOrdersBrowserColumns();

	public OptionList getViewImportDateRanges();
	
	public OrderImporter getOrderImporter();

	/**
	 * The name of the orders provided by this importer.
	 */
	public String getOrdersName();
	
	/**
	 * Name of the orders source. It is used to tag imported orders
	 * ("source" field).<br>

	 * Also it is used in shadow order namespace generating.
	 */
	public String getOrdersSourceName();

	/**
	 * ID of store
	 */
	public String getStoreId();

	/**
	 * Makes shadow namespace name unique for this source.
	 * Name must starts with "forimport." and finishes with source name.
	 */
	public String getShadowOrdersNamespace();
	
	public DownloadOrdersTask createDownloadOrdersTask() throws Exception;
	
	/**
	 * When true, ImportSelectedOrdersTask runs FullOrdersDownloadTask before the conversion and
	 * converts only the ids that task returns.
	 */
	public boolean isFullOrdersDownloadNeeded();

	/**
	 * Returns task for downloading given orders
	 */
	@Nullable
    public DownloadGivenOrdersTask createDownloadGivenOrdersTask() throws Exception;

	@Nullable
	public UpdateOrdersTask createUpdateOrdersTask(UpdateOrdersTask.Input input);
	
	public void setLastViewImportTime(DateTime lastImportTime);
	
	public boolean hasAutoImportSupport();
	public AutoImportConfiguration getAutoImportConfiguration();
	
	public Period getAutoImportPeriod();
	public void setAutoImportPeriod(Period period);
	public Period[] getAutoImportPeriods();
	public DateTime getLastAutoImportTime();
	public void setLastAutoImportTime(DateTime lastAutoImportTime);
	public DateTime getLastImportedOrderTime();
	public void setLastImportedOrderTime(DateTime lastImportedOrderTime);
	
	/**
	 * When true, createRemoveGivenOrdersTask must return a task and not null, because the caller
	 * uses it without a null check.
	 */
	public boolean isOrdersRemoveNeeded();

	/**
	 * Returns task for removing given orders
	 */
	@Nullable
    public RemoveGivenOrdersTask createRemoveGivenOrdersTask() throws Exception;


}
