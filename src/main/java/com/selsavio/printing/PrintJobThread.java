/*
 * Background print job for a fixed set of order ids. It looks up each order in the shared order
 * buffer, in the given order, registers a printing activity for progress display, and passes the
 * orders to JasperReportsHandler.printShippingDocuments.
 */
package com.selsavio.printing;

import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.printing.CorePrintJobThread;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.MessageConsoleProvider;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PrintJobThread extends CorePrintJobThread {
	private static Logger log = Logger.getLogger(PrintJobThread.class);
	private final long myPrintSet[];
	
	public PrintJobThread(long[] printSet) {
		this.myPrintSet = printSet;
	}
	
	public void run() {		
		Logger.getLogger("trace").info("Preparing to print ids " + Debug.dump(myPrintSet));
		
		ArrayList<Order> orders = new ArrayList<Order>();
		CoreOrderBuffer buffer = OrderBufferProvider.getInstance().getOrderBuffer();
		for (long id : myPrintSet)
			orders.add(buffer.getOrderByPK(id));
		
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		// The label is pluralised only above one: 1 gives "Printing 1 order", and 3 gives
		// "Printing 3 orders".
		ActivityHandle ph = ActivityDisplayManager.getInstance().registerActivityStart(ActivityDisplayManager.ActivityType.PRINTING, String.format("Printing %d order%s", orders.size(), orders.size() > 1 ? "s" : ""));
		try {
			JasperReportsHandler.printShippingDocuments(orders, ph);
		} catch (Exception e) {
			log.error(e, e);
			MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", "Print Error", e.getMessage());
		} catch (Error e) {
			log.error(e, e);
		}
		ph.finish();
	}
}
