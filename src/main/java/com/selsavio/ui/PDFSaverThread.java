/*
 * Renders one order's shipping document to a PDF file, fetching the order by key from the shared
 * order buffer at the lowest thread priority. Rendering failures come back as the returned
 * Exception so a caller can read them from its Future; null means success.
 */
package com.selsavio.ui;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.printing.JasperReportsHandler;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class PDFSaverThread implements Callable<Exception> {

	private static Logger log = Logger.getLogger(PDFSaverThread.class);

	private long myOrder;
	@Nullable
	private File myTarget = null;

	public PDFSaverThread(long id, File target) {
		this.myOrder = id;
		this.myTarget = target;
	}

	@Override
	public Exception call() {

		Order order = OrderBuffer.getInstance().getOrderByPK(myOrder);
		if (order == null)
			throw new AssertionError("Nothing to save.");

		if (myTarget == null)
			throw new AssertionError("Nowhere to save.");

		//Throttle down this thread while it writes the document
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try {
			JasperReportsHandler.saveShippingDocument(order, myTarget, 300);
		} catch (Exception e) {
			log.error(e,e);
			return new Exception("Unable to export Order " + order.getId() +". " + e.getMessage());
		} finally {
			// Pool threads are reused for later tasks, so the priority is reset even when saving
			// fails.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		return null;
	}


}
