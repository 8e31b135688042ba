/*
 * Pulls orders from an importer one at a time and saves each to the OrderBuffer, collecting the
 * ids the buffer returns. Orders that already exist are skipped with a console message. After the
 * loop the ids are handed to Rs. Outside background mode the imported orders are then selected, or
 * a warning is shown when there were none. Progress and status text are read from other threads
 * through workDone and preparing.
 */
package com.selsavio.data;

import com.selsavio.base.Rs;
import com.selsavio.cordage.data.OrderFileImporter;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.SProgressThread;
import com.selsavio.orders.OrdersExist;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrdersController;

import org.apache.log4j.Logger;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Imports all orders from an importer into the order buffer, reporting progress.
 */
public class BatchImportThread extends SProgressThread {

	// Member variables:

	private static Logger log = Logger.getLogger(BatchImportThread.class);
	private final OrderImporter importer;
	private final boolean overwrite;
	/**
	 * Stays true until run starts and drives the status text and whether the progress dialog is
	 * hidden.
	 */
	private boolean preparing = true;
	/**
	 * Counts every order pulled from the importer, including skipped orders and the one at which
	 * cancellation was noticed.
	 */
	private int workDone = 0;
	private final Runnable onComplete;
	/**
	 * Null until run starts, so getImportedOrdersCount must only be called after that.
	 */
	private ArrayList<Long> importedTids;
	private final boolean background;
	private boolean isAutomatic;

	// Constructor, delegation:

	public BatchImportThread(final OrderImporter importer, final boolean overwrite, final Runnable onComplete) {
		this(importer, overwrite, onComplete, false, false);
	}

	public BatchImportThread(final OrderImporter importer, final boolean overwrite, final Runnable onComplete, final boolean background, final boolean isAutomatic) {
		this.importer = importer;
		this.overwrite = overwrite;
		this.onComplete = onComplete;
		this.background = background;
		this.isAutomatic = isAutomatic;
	}

	@Override
	public void run() {
		final OrderBuffer buffer = OrderBuffer.getInstance();
		Order o = null;
		importedTids = new ArrayList<Long>();
		preparing = false;
		final long t = System.currentTimeMillis();
		while ((o = importer.nextOrder()) != null) {
			workDone++;
			// The order just pulled counts toward progress but is not saved once cancelling.
			if (isCancelling()) {
				acknowledgeCancel();
				break;
			}
			try {
				importedTids.add(buffer.saveOrder(o, overwrite));
				// orderCount grows only for orders that were saved.
				importer.orderCount++;
			} catch (final OrdersExist e) {
				handleOrderExist(o, e);
				// Skips the yield for this order and moves straight to the next one.
				continue;
			}
			yield();
		}
		// Passes the ids on even when the import was cancelled or saved nothing.
		Rs.getInstance().setLastImportOrderTrueIds(importedTids, isAutomatic);
		CoreUtil.multiTock(t, "Batch imported " + workDone + " orders");
		if (!background) {
			if (importedTids.size() == 0) {
				MessageConsole.addLineToHeader("Import Error", importer.getName() + " Warning", "No orders were imported. Please check your settings and import source.", true);
			} else
				OrdersController.getInstance().setSelectedOrders(CoreUtil.toLong(importedTids), false);
		}
		// Acknowledges a cancel that arrived after the loop finished.
		if (isCancelling())
			acknowledgeCancel();
		// onComplete runs after every import, whether it finished normally, was cancelled or saved
		// nothing.
		if (onComplete != null)
			onComplete.run();
	}

	private void handleOrderExist(final Order order, final OrdersExist orderExist) {
		// With overwrite on, OrdersExist means the save failed despite overwriting, so it is
		// logged as an error. Otherwise it is only a duplicate warning.
		if (overwrite) {
			log.error(orderExist, orderExist);
			MessageConsole.addLineToHeader("Import Error", importer.getName() + " Error", order + " was skipped because it couldn't be overwritten.");
		} else
			MessageConsole.addLineToHeader("Import Error", importer.getName() + " Warning", order + " was skipped because it already exists.");
	}

	public int getImportedOrdersCount() {
		return importedTids.size();
	}

	@Override
	public void cancel() {
		super.cancel();
		// Cancelling the importer lets it stop producing orders, as well as stopping this loop.
		importer.cancel();
	}

	@Override
	public boolean isCancelAllowed() {
		return true;
	}

	@Override
	public int getWorkDone() {
		return workDone;
	}

	@Override
	public int getTotalWork() {
		return importer.getTotalWork();
	}

	@Override
	public boolean getHideProgressDialog() {
		// The dialog is hidden only while a file importer is still preparing.
		return preparing && importer instanceof OrderFileImporter;
	}

	@Override
	@NotNull
	public String getWorkTask() {
		// A file importer that is preparing shows the file message, any other preparing importer
		// shows the connecting message, and once run starts the importing message is shown.
		if (preparing && importer instanceof OrderFileImporter)
			return "Finding file...";
		else if (preparing)
			return "Connnecting to source...";
		else
			return "Importing orders...";
	}

	public ArrayList<Long> getImportedTids() {
		return importedTids;
	}

}
