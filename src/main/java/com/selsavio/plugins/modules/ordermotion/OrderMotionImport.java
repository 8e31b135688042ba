/*
 * Imports a single OrderMotion shipment by its number. The constructor builds a shipment-mode
 * information request. makeOrderRequest() runs it on a background task under a progress dialog;
 * the task's call() stores the response document and any exception. The done callback then reports
 * errors, or checks the parsed orders against the local order buffer by ID. When any order already
 * exists, it asks whether to overwrite, writes either all orders or only the new ones, selects
 * them, and notifies any thread waiting on this import object.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderCollection;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.plugins.PluginConstants;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/**
 * Utilities for importing from OrderMotion
 */
public class OrderMotionImport {

	private static Logger log = Logger.getLogger(OrderMotionImport.class);
	private static Logger trace = Logger.getLogger("trace");

	XMLResponseDocument doc;
	OrderMotionInformationRequest request;
	String orderNumber;

	/**
	 * Prepare
	 *
	 * @param ordNo
	 */
	public OrderMotionImport(String ordNo) {
		request = new OrderMotionInformationRequest(OrderMotionInformationRequest.Mode.SHIPMENT, ordNo);
		this.orderNumber = ordNo;
	}

	/**
	 * Make the request
	 *
	 * @throws InvalidOrderData
	 * @throws Exception
	 */
	public void makeOrderRequest() throws InvalidOrderData, Exception {

		// do the query; on completion, notify this object
		final OrderMotionImport instance = this;
		// The task shares this object's request and doc fields, so each import object should run
		// one request at a time.
		final OMImportTask importTask = new OMImportTask(orderNumber);

		// The callback is set before execute, so it is in place whenever the task finishes.
		importTask.done = new DoneMethod() {
			public void done() {

				try {

					Exception exception = importTask.exception;

					if (exception != null) {
						// A missing shipment ID is matched by its exact message text and shown as
						// a friendlier prompt; any other error is shown with its own message.
						if ((exception.getMessage()).equals(("OrderMotion returned an error: No value for ShipmentID has been provided."))) {
							SStandardDialog.displayErrorDialog("You must enter a valid Shipment ID.", true);
							return;
						}
						SStandardDialog.displayErrorDialog(exception.getMessage(), true);
						return;
					}

					// Collects only orders whose IDs are not yet in the buffer, for when the user
					// declines to overwrite.
					OrderCollection noCollision = new OrderCollection();
					boolean ordersExist = false;
					OrderBuffer buffer = OrderBuffer.getInstance();
					ModuleProgramInterface mpi = ModuleProgramInterface.getInstance();

					for (Order importedOrder : importTask.collection) {

						boolean exists = false;

						if (buffer.orderExistsWithId(importedOrder.getId())) {
							ordersExist = true;
							exists = true;
						}

						if (!exists)
							noCollision.addOrder(importedOrder);
					}

					SStandardDialog overwriteDlg = null;

					if (ordersExist) {
						overwriteDlg = new SStandardDialog("Warning", "The selected order already exists within ReadyShipper.\nWould you like to overwrite the order?", SStandardDialog.Icon.WARNING, SStandardDialog.Options.YES_NO, true);
						overwriteDlg.open();
					}

					OrderCollection imported;

					// overwriteDlg is non-null here because the && stops the check whenever
					// ordersExist is false. Answering anything but YES keeps the existing orders
					// and writes only the new ones.
					if (ordersExist && (overwriteDlg.getReturnValue() != SWT.YES)) {
						imported = noCollision;
						mpi.writeCollection(false, PluginConstants.CHANGE_ORDERS_IMPORTED, imported);
					} else {
						imported = importTask.collection;
						mpi.writeCollection(true, PluginConstants.CHANGE_ORDERS_IMPORTED, imported);
					}

					// The IDs of the written orders are gathered so they become the selection
					// after the import.
					ArrayList<Long> newIds = new ArrayList<Long>();

					for (Order o : imported) {
						newIds.add((long) o.getTrueId().intValue());
					}

					mpi.selectOrders(CoreUtil.toLong(newIds));

					// notify must run while holding the monitor of the same object that waiters
					// use.
					synchronized (instance) {
						instance.notify();
					}
				} catch (Exception e) {
					// Failures inside the callback are only logged and never reach the user.
					log.error(e, e);
				}
			}
		};

		TaskProgressDialog.execute(importTask);
	}

	/** Queries OrderMotion and parses the returned order */
	private class OMImportTask extends BackgroundTask {

		private final OrderCollection collection = new OrderCollection();
		private String orderNumber = "0";
		/**
		 * Work figures are fixed and never change while the import runs.
		 */
		private final int workDone = 0;
		private final int workToDo = -1;

		private Exception exception;

		public OMImportTask(String orderNumber) {
			super("Importing Order");
			this.orderNumber = orderNumber;
		}

		@Override
		public long getTotalWork() {
			return workToDo;
		}

		@Override
		public long getWorkDone() {
			return workDone;
		}

		@Override
		@NotNull
		public String getWorkTask() {
			return "Importing Order " + orderNumber;
		}

		public Object call() {
			try {
				// The response is stored in the outer doc field, not in the task.
				doc = request.makeQuery();
				trace.info("OM response:" + doc.toString());
				collection.addOrder(OrderMotionParser.parseOrder(doc, OrderMotionInformationRequest.Mode.SHIPMENT));
			} catch (Exception e) {
				log.error(e, e);
				// The exception is kept rather than thrown so the done callback on the other side
				// can report it.
				exception = e;
			}

			return null;
		}

	}
}
