package com.selsavio.cordage.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects the orders to print and prints them in batches. With "Print orders in sequence" on, one
 * print job thread runs at a time and orders added while a batch prints make up the next batch;
 * with it off, each batch's job starts at once, beside any that still print.
 */
public class PrintSpool {
	private static Logger trace = Logger.getLogger("trace");

	private static final List<Long> waiting = new ArrayList<Long>();
	private static boolean printing = false;

	private PrintSpool() {
	}

	/**
	 * Queues the order with the given true id for printing.
	 */
	public static void addOrder(long trueid) {
		synchronized (PrintSpool.class) {
			// An order that is already waiting is not queued twice. An order from a batch already
			// taken can be queued again.
			if (!waiting.contains(trueid)) {
				waiting.add(trueid);
			}
			// Only one spooler thread runs at a time. It picks up orders added while it works.
			if (printing) {
				return;
			}
			printing = true;
		}
		Thread spooler = new Thread("Print Spool") {
			@Override
			public void run() {
				spool();
			}
		};
		// A daemon thread, so a waiting spooler doesn't keep the program from exiting.
		spooler.setDaemon(true);
		spooler.start();
	}

	private static void spool() {
		while (true) {
			long[] batch;
			synchronized (PrintSpool.class) {
				if (waiting.isEmpty()) {
					// printing is cleared under the same lock as the empty check. An order added
					// after this point starts a new spooler, so no order is left waiting.
					printing = false;
					return;
				}
				batch = new long[waiting.size()];
				for (int i = 0; i < batch.length; i++) {
					batch[i] = waiting.get(i);
				}
				waiting.clear();
			}
			trace.info("Printing a batch of " + batch.length + " order(s).");
			CorePrintJobThread job = PrintJobThreadFactoryProvider.getInstance().getPrintJobThreadFactory().makePrintJobThread(batch);
			job.start();
			// The setting is read for each batch. While parallel printing is allowed, the next
			// batch starts without waiting for this job.
			if (!Preferences.getBool(RegistryKey.OPTIONS_DISABLE_PARALLEL_PRINT))
				continue;
			try {
				job.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				synchronized (PrintSpool.class) {
					printing = false;
				}
				return;
			}
		}
	}
}
