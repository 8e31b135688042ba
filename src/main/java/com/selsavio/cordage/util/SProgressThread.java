package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A worker thread whose progress a progress dialog shows, and which the user may cancel. The
 * worker checks {@link #isCancelling()} as it goes and calls {@link #acknowledgeCancel()} when it
 * has stopped on a cancel.
 */
public abstract class SProgressThread extends Thread {
	/**
	 * All state is volatile because other threads (the dialog, the user) call cancel and read the
	 * flags while the worker writes them.
	 */
	@Nullable
	private volatile SProgressDialogInterface progressListener;
	private volatile boolean cancelRequested;
	private volatile boolean cancelAcknowledged;
	private volatile boolean rolledBack;

	/** The dialog that shows this worker's progress. */
	public void setProgressListener(@Nullable SProgressDialogInterface progressListener) {
		this.progressListener = progressListener;
	}

	/** Asks the worker to stop. */
	public void cancel() {
		cancelRequested = true;
	}

	/** True while a cancel has been asked for and the worker has not yet stopped on it. */
	public boolean isCancelling() {
		// True only between cancel() and acknowledgeCancel(); once the worker acknowledges, it no
		// longer sees the cancel.
		return cancelRequested && !cancelAcknowledged;
	}

	/** Tells that the worker has stopped on a cancel, without undoing its work. */
	protected void acknowledgeCancel() {
		acknowledgeCancel(false);
	}

	/** Tells that the worker has stopped on a cancel; rolledBack tells whether its work was undone. */
	protected void acknowledgeCancel(boolean rolledBack) {
		// rolledBack is written before cancelAcknowledged. A thread that sees the acknowledgement
		// through the volatile write therefore also sees the right rolledBack.
		this.rolledBack = rolledBack;
		cancelAcknowledged = true;
		// Read once into a local, so a listener cleared in the meantime can't be called as null.
		SProgressDialogInterface listener = progressListener;
		if (listener != null) {
			listener.refresh();
		}
	}

	/** True when the worker stopped on a cancel. */
	public boolean wasCancelled() {
		return cancelAcknowledged;
	}

	/** True when the worker stopped on a cancel and undid its work. */
	public boolean wasRolledBack() {
		// Requires the acknowledgement too, so rolledBack means nothing until the cancel has been
		// acknowledged.
		return cancelAcknowledged && rolledBack;
	}

	/** True once the thread has run and ended. */
	public boolean getFinished() {
		// False before start() as well as while running; only TERMINATED counts.
		return getState() == State.TERMINATED;
	}

	/** Whether the user may cancel the work; not by default. */
	public boolean isCancelAllowed() {
		return false;
	}

	/** Whether the progress dialog should stay hidden for now; not by default. */
	public boolean getHideProgressDialog() {
		return false;
	}

	/** Units of work done so far. */
	public abstract int getWorkDone();

	/** Units of work in all, or a negative number when not known. */
	public abstract int getTotalWork();

	/** What the worker is doing now, for the user. */
	@NotNull
	public abstract String getWorkTask();
}
