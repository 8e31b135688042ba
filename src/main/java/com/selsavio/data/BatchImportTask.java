/*
 * Wraps a BatchImportThread as a Task. call starts the thread and blocks until it finishes, while
 * progress, cancellation and the status text come from the thread.
 */
package com.selsavio.data;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.data.OrderImporter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A convenient wrapper class around BatchImportThread.
 */
public class BatchImportTask extends Task {

	@NotNull
	final BatchImportThread task;
	OrderImporter orderImporter;

	public BatchImportTask(@NotNull final OrderImporter importer, final Boolean overwrite, final Runnable onComplete) {
		super(importer.getName() + " Import");
		orderImporter = importer;
		// Runs in background mode and not as automatic, so the thread neither selects the imported
		// orders nor warns when nothing was imported. overwrite must not be null, because it is
		// unboxed here.
		task = new BatchImportThread(orderImporter, overwrite, onComplete, true, false);
	}

	@Override
	@Nullable
	public Object call() throws Exception {
		task.start();
		task.join();
		return null;
	}

	public long getTotalWork() {
		return task.getTotalWork();
	}

	public long getWorkDone() {
		return task.getWorkDone();
	}

	public boolean isCancelAllowed() {
		return true;
	}

	@Override
	public void cancel() {
		task.cancel();
		// The thread and its importer are cancelled before the task is marked cancelled.
		super.cancel();
	}

	@Override
	@NotNull
	public String getWorkTask() {
		return task.getWorkTask();
	}

	@Nullable
	public BatchImportThread getBatchImportThread() {
		return task;
	}

}
