/*
 * Saves the orders held by a download task as shadow orders in the importer's shadow namespace,
 * filling source and store id when they are unset. Progress is counted per order, and cancellation
 * is checked between orders. The id returned by each successful save is collected in ids.
 */
package com.selsavio.importing;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SaveAsShadowOrdersTask extends Task<Object> {

	private static final Logger trace = Logger.getLogger("trace");
	
	@Nullable
	public BaseDownloadOrdersTask downloadOrdersTask;
	
	@NotNull
	public ArrayList<Long> ids = new ArrayList<Long>();
	
	protected OrderBuffer ob;
	
	protected Importer importer;
	
	public SaveAsShadowOrdersTask(Importer importer) {
		this.importer = importer;
		ob = OrderBuffer.getInstance();
	}

	@Override
	public @Nullable Object call() throws Exception {
		// downloadOrdersTask must be set before call(); otherwise this line throws
		// NullPointerException.
		totalWork = downloadOrdersTask.getOrders().size(); workDone = 0;
		for (Order order : downloadOrdersTask.getOrders()) {
			if (isCancelling()) {
				acknowledgeCancel();
				return null;
			}
			
			processOne(order);
			
			workDone++;
		}
		return null;
	}
	
	protected void processOne(@NotNull Order order) {
		tagOrderAsShadowForThisModule(order);
		save(order, true);
	}
	
	protected void tagOrderAsShadowForThisModule(@NotNull Order order) {
		order.setNamespace(importer.getShadowOrdersNamespace());
		// Values already set by the download are kept; only an unset source or store id is taken
		// from the importer.
		if (!order.getSource().isSet()) {
			order.setSource(DBString.of(importer.getOrdersSourceName()));
		}
		if (!order.getStoreId().isSet()) {
			order.setStoreId(DBString.of(importer.getStoreId()));
		}
	}
	
	
	/**
	 * Any exception from saveOrder is logged at debug level and the order is skipped, so ids holds
	 * only orders that were saved.
	 */
	protected void save(@NotNull Order order, boolean overwrite) {
		try {
			Long id = ob.saveOrder(order, overwrite);
			ids.add(id);
		} catch (Exception e) {
			trace.debug(order + " is skipped because it's already imported", e);
		}
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Saving downloaded orders...";
	}
}
