/*
 * Runs one auto-import for an Importer in two steps: fetch the ids of new orders since a given
 * time, then import them without prompts. It then finds the newest imported order by order time
 * and stores that time on the importer's configuration, which becomes the starting point for the
 * next run.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.GetNewOrdersTask;
import com.selsavio.importing.ImportSelectedOrdersTask;
import com.selsavio.importing.Importer;
import com.selsavio.orders.SearchSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class ImporterAutoImportTask extends AutoImportTask {
	/**
	 * Only set once doImport reaches the import step. The cancel path in AutoImportTask.call
	 * returns before anything reads the imported ids.
	 */
	private ImportSelectedOrdersTask importTask;
	private final @NotNull GetNewOrdersTask getNewOrdersTask;
	private final @NotNull Importer importer;

	public ImporterAutoImportTask(@NotNull Importer importer, @Nullable DateTime since) throws Exception {
		this.importer = importer;
		// Uses getOrdersName, which needs importer, so the assignment above must come first.
		setName(String.format("Auto-import of %s orders", getOrdersName()));
		trace.info(String.format("Auto-import of %s orders since %s", getOrdersName(), since));  //$NON-NLS-1$
		getNewOrdersTask = new GetNewOrdersTask(importer, since);
	}
	
	public void doImport() throws Exception {
		call(getNewOrdersTask);
		
		// After a cancel during the fetch, the import step is skipped entirely.
		if (isCancelling()) {
			acknowledgeCancel();
			return;
		}
		
		importTask = new ImportSelectedOrdersTask(importer, getNewOrdersTask.getIds());
		// Automatic runs never ask about overwriting existing orders.
		importTask.askOverwrite = false;
		importTask.isAutomatic  = true;
		
		call(importTask);
		
		// remember the time of the latest imported order
		if(getImportedIds().length > 0) {
			// Sorts the imported orders by order time, newest first, and keeps one. The filter
			// therefore yields at most the single newest id.
			SearchSet ss = new SearchSet("orders", "1"); //$NON-NLS-1$
			ss.addOrderBy("ordertime DESC"); //$NON-NLS-1$
			ss.setOrderByDirection(SearchSet.SortDirection.DESCENDING);
			ss.setLimit(1);
			
			long res[] = OrderBuffer.getInstance().filterOrders(getImportedIds(), ss);
			if(res.length==1) {
				Order lastImportedOrder = OrderBuffer.getInstance().getOrderByPK(res[0]);
				// When the newest order has no date set, null is stored, and the next run's
				// starting time is null.
				DateTime lastImportedOrderTime = null;
				if(lastImportedOrder.getOrderDBDate().isSet()) {
					lastImportedOrderTime = lastImportedOrder.getOrderDBDate().asDateTime();
				}
				importer.getAutoImportConfiguration().setLastImportedOrderTime(lastImportedOrderTime);
			}
		}
	}

	@Override
	protected String getImporterName() {
		return importer.getOrdersName();
	}

	@Override
	protected long[] getImportedIds() {
		return importTask.getImportedIds();
	}

	@Override
	protected String getOrdersName() {
		return importer.getOrdersName();
	}

	@Override
	public int getImportedOrdersCount() {
		return getImportedIds().length;
	}

	public boolean isCancelAllowed() {
		return true;
	}
}
