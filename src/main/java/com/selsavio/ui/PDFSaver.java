package com.selsavio.ui;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.printing.FileNameGenerator;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task to persist shipping documents to PDF.
 *
 */

public class PDFSaver extends BackgroundTask {

	private static Logger log = Logger.getLogger(PDFSaver.class);

	//The work: how many threads?
	private static ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


	public static void devOverrideSetPoolSize(int poolSize) {
		// Replaces the pool without shutting down the old one; tasks already queued there keep
		// running.
		threadPool = Executors.newFixedThreadPool(poolSize);
	}

	//Management of job status
	 private final int totalWork;
	 private int workDone = 0;
	 @Nullable
	 private long[] orderIds = null;
	 @Nullable
	 private Order currentOrder = null;
	 private final File targetDir;
	 private boolean finished = false;


	public PDFSaver(File targetDir, @NotNull long[] ids) {
		super("Saving to PDF");
		this.orderIds = ids;
		this.targetDir = targetDir;
		this.totalWork = ids.length;
		currentOrder = null;
	}

	/**
	 * Kick off the job and wait for all orders to be saved.
	 */
	@Override
	public Object call(){
		if(orderIds.length == 0) {
			finished = true;
			return null;
		}

			long startTime = System.currentTimeMillis();


			// One future per order id; the list shrinks as futures finish and the wait loop below
			// ends when it is empty.
			ArrayList<Future<Exception>> workers = new ArrayList<Future<Exception>>(orderIds.length);
			PDFSaverThread saver;
			Future<Exception> f;
			final OrderBuffer buffer = OrderBuffer.getInstance();
			Order order;
			File target;

			// The pool is static and shared; if it has been shut down, a fresh pool is built
			// before submitting.
			if (threadPool.isShutdown())
				threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());


			for (long id : orderIds) {

				//Is it time to die? Check for early termination
				if (this.isCancelling()) {
					this.acknowledgeCancel();
					// Cancelling stops only this PDFSaver's queued and running saves; the shared
					// pool keeps serving others.
					for (Future<Exception> w : workers)
						w.cancel(true);
					workers.clear();
					break;
				}

				order = buffer.getOrderByPK(id);
				currentOrder = order;
				// The file name is chosen here on the calling thread, one order at a time, before
				// the save is queued.
				target = FileNameGenerator.getUniqueFileForOrder(order, targetDir, ".pdf");
				saver = new PDFSaverThread(id, target);
				workers.add(threadPool.submit(saver));

			}

		//All threads are queued for work: as they complete, increase work done, else wait
		while(workers.size() > 0)
		{
			//Is it time to die? Check for early termination
			if (this.isCancelling()) {
				this.acknowledgeCancel();
				for (Future<Exception> w : workers)
					w.cancel(true);
				break;
			}

			try{
				// Polls every 10 ms instead of blocking on one future, so a cancel is noticed
				// while saves are still running.
				Thread.sleep(10); }
			catch(InterruptedException e) { }

			for(Iterator<Future<Exception>> i = workers.iterator(); i.hasNext(); ){
				f = i.next();
				if(f.isDone()){
					i.remove();
					// Counts failed saves as well as successful ones, so the progress total always
					// reaches the id count.
					workDone++;
					try{
						// A returned exception is a save failure reported by PDFSaverThread; a
						// thrown one arrives as ExecutionException.
						Exception e = f.get();	//returns with no blocking since we check isDone
						if(e!=null) {
							log.error(e,e);
							MessageConsole.addLineToHeader("Export Warnings", "PDF Export Error", e.getMessage());
						}
					}
					catch(InterruptedException e) {
						throw new AssertionError("Unexpected interrupt.");
					}
					catch(ExecutionException e) {
						//Some exception in PDFSaverThread
						log.error(e,e);
						MessageConsole.addLineToHeader("Export Warnings", "PDF Export Error", e.getMessage());
					}

				}	}	}
		CoreUtil.multiTock(startTime, "Exported " + workDone + " orders");

		// Restores normal priority on the thread that ran this task.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		finished = true;
		return null;
	}

	@Override
	public boolean isCancelAllowed() {
		return true;
	}


	@Override
	public long getTotalWork() {
		return totalWork;
	}

	public long getWorkDone() {
		return workDone;
	}

	@NotNull
	@Override
	public String getWorkTask() {
		// Until the first order is looked up no save has been queued, so only a preparing message
		// is shown.
		if(currentOrder == null)
			return "Preparing to save...";

		return "Saving orders (" + (totalWork - workDone) + " to go)...";
	}

	@Override
	public boolean isDone() {
		return finished;
	}
}
