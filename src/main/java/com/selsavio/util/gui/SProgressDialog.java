package com.selsavio.util.gui;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreSProgressDialog;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.SProgressDialogInterface;
import com.selsavio.cordage.util.SProgressThread;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class will automatically thread and execute a SProgressThread supplied to it. It will display a
 * dialog box showing the progress of the operation and allow user intervention, such as cancelling. This does
 * not have to be used by subclassing - it can be used by passing SProgressThread to the constructor.
 */
@Deprecated
public class SProgressDialog extends CoreSProgressDialog {
	/**
	 * The poll interval, in milliseconds, for progress refresh and the completion check.
	 */
	private static final int UPDATE_DELAY = 100;
	/*
	 * We must maintain a static reference to the active progress dialog so we can position and
	 * manage opening/closing of dependent controls
	 */
	@Nullable
	private static SProgressDialog activeProgressDialog = null;

	@Nullable
	private SProgressThread myWorker = null;

	@Nullable
	private SProgressBar progressBar;
	@Nullable
	private Label progressMessage;
	@Nullable
	private Shell parent;
	@Nullable
	private Shell shell;
	private Display display;
	private final String title;
	@Nullable
	private Button cancelButton;
	private final boolean displayCancelMessage;
	private volatile boolean waitToFinish;

	/**
	 * Initializes a new progress dialog with the given window title and will execute the given thread. It is
	 * not necessary to call {@link #setVisible(boolean)} because executing the thread will do so.
	 * 
	 * @param title
	 * @param worker
	 * @pre worker != null
	 */
	public SProgressDialog(String title, SProgressThread worker) {
		this(MainFrame.getShell(), title, worker, true);
	}

	/**
	 * Initializes a new progress dialog with the given parent and window title and will execute the given
	 * thread. It is not necessary to call {@link #setVisible(boolean)} because executing the thread will do so.
	 * 
	 * @param parent
	 * @param title
	 * @param worker
	 * @pre worker != null
	 */
	public SProgressDialog(Shell parent, String title, SProgressThread worker) {
		this(parent, title, worker, true);
	}

	/**
	 * Initializes a new progress dialog with the given parent and window title and will execute the given
	 * thread. It is not necessary to call {@link #setVisible(boolean)} because executing the thread will do so.
	 * If cancelMessage is specified, the dialog will automatically warn the user if the work was cancelled.
	 * 
	 * @param parent
	 * @param title
	 * @param worker
	 * @param cancelMessage
	 *          if set, a dialog warning is displayed if the cancel condition was met
	 * @pre worker != null
	 */
	public SProgressDialog(@Nullable Shell parent, String title, @Nullable SProgressThread worker,
			boolean cancelMessage) {
		if (worker == null)
			throw new IllegalArgumentException("worker must not be null.");
		this.parent = parent;
		if (parent == null || parent.isDisposed())
			display = Display.getDefault();
		else
			display = parent.getDisplay();
		myWorker = worker;
		myWorker.setProgressListener(this);
		this.title = title;
		shell = null;
		displayCancelMessage = cancelMessage;
	}

	/**
	 * Called to initialize the basic shell.
	 */
	private void createShell() {
		shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setImage(SGuiUtil.getIconForShell());
		shell.setText(title);
		FormLayout layout = new FormLayout();
		shell.setLayout(layout);

		// This replaces the FormLayout set just above. Only these margins take effect.
		FormLayout fl = new FormLayout();
		fl.marginHeight = Native.V_MARGIN;
		fl.marginWidth = Native.H_MARGIN;
		fl.spacing = Native.H_MARGIN / 2;
		shell.setLayout(fl);

		Label workingIcon = new Label(shell, SWT.NONE);
		workingIcon.setImage(display.getSystemImage(SWT.ICON_WORKING));
		FormData data = new FormData();
		data.left = new FormAttachment(0);
		data.top = new FormAttachment(0);
		workingIcon.setLayoutData(data);

		progressBar = new SProgressBar(shell, SWT.SMOOTH);
		data = new FormData();
		data.left = new FormAttachment(workingIcon);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(workingIcon);
		progressBar.setLayoutData(data);
		progressMessage = new Label(shell, SWT.WRAP);
		progressMessage.setText("Working...");
		data = new FormData();
		data.left = new FormAttachment(workingIcon, Native.H_MARGIN);
		data.top = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.bottom = new FormAttachment(progressBar);
		progressMessage.setLayoutData(data);

		cancelButton = new Button(shell, SWT.HORIZONTAL);
		cancelButton.setText("Cancel");
		data = new FormData();
		data.top = new FormAttachment(progressBar, Native.V_MARGIN / 2);
		data.right = new FormAttachment(100);
		data.bottom = new FormAttachment(100);
		data.width = Native.BUTTON_SML;
		cancelButton.setLayoutData(data);

		shell.setDefaultButton(cancelButton);

		cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(@NotNull Event e) {
				doCancelClicked(e);
			}
		});
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(@NotNull Event e) {
				doCancelClicked(e);
			}
		});

		// Fixes the width at 350 and lets the height follow from the content.
		shell.setSize(shell.computeSize(350, -1));
	}

	private void doCancelClicked(@NotNull Event e) {
		if (myWorker == null)
			return;
		// Setting doit to false stops a window close from disposing the shell. Closing is treated
		// as a cancel request, and the dialog stays open until the worker finishes.
		e.doit = false;
		myWorker.cancel();
		cancelButton.setEnabled(false);
	}

	/**
	 * Threads and executes the SProgressThread for this object.
	 */
	public void execute() {
		execute(0, DoneMethod.DO_NOTHING);
	}

	public void execute(final DoneMethod doneAction) {
		execute(0, doneAction);
	}

	/**
	 * Sets the visibility of the progress dialog.
	 * 
	 * @param visible
	 */
	public void setVisible(final boolean visible) {
		display.syncExec(new Runnable() {
			public void run() {
				// A missing or disposed parent always hides the dialog, even when visible is true.
				if (parent == null || parent.isDisposed() || !visible) {
					if (shell != null && !shell.isDisposed()) {
						shell.setVisible(false);
						shell.dispose();
						shell = null;
					}
					if (activeProgressDialog == null) {
						return;
					}
					// Clears the shared slot when this dialog held it, or when the holder's shell
					// is already gone.
					if (activeProgressDialog == SProgressDialog.this || activeProgressDialog.shell == null) {
						activeProgressDialog = null;
					}
				} else {
					if (shell == null) {
						createShell();
					}
					if (myWorker == null)
						cancelButton.setEnabled(false);
					else
						cancelButton.setEnabled(myWorker.isCancelAllowed());

					if (activeProgressDialog == null) {
						activeProgressDialog = SProgressDialog.this;
						SGuiUtil.centerShellRelative(shell, parent);
						shell.open();
						shell.setFocus();
					} else {
						// A second dialog is stacked 10 pixels below the active one. For example,
						// an active shell at y=200 with height 120 places this one at y=330.
						SGuiUtil.centerShellRelative(shell, parent);
						int y = shell.getLocation().y;
						try {
							y = (activeProgressDialog.shell.getLocation()).y
									+ (activeProgressDialog.shell.getSize()).y;
							shell.setLocation((shell.getLocation()).x, y + 10);
						} catch (Exception e) {
							// keep the centered position if the active dialog can't be queried
						}
						// Checks the shell is not yet visible before opening it.
						if (!shell.isVisible() == true) {
							shell.open();
						}
					}
				}
			}
		});
	}

	/**
	 * Make sure the shell is disposed
	 */
	@Override
	public void finalize() {
		// Not dependable for cleanup. Callers should call dispose() themselves.
		dispose();
	}

	/**
	 * Dispose this object, closing and removing all resources. If this is not performed, the open progress
	 * dialog will leak.
	 */
	public void dispose() {
		if (shell != null)
			shell.dispose();
	}

	@Nullable
	public Shell getShell() {
		return shell;
	}

	public void execute(final int lazyDisplay, final DoneMethod doneAction) {
		if (myWorker == null)
			throw new IllegalStateException("Unable to execute a null worker.");

		final SProgressDialogInterface me = this;
		final long lazyStart = System.currentTimeMillis();

		final Runnable timer = new Runnable() {
			public void run() {

				// lazyDisplay delays showing the dialog. For example, with 500, a worker that ends
				// within 500 ms never shows it.
				if (!myWorker.getHideProgressDialog() && shell == null
						&& (System.currentTimeMillis() - lazyStart >= lazyDisplay))
					me.setVisible(true);
				if (shell != null && !shell.isDisposed() && shell.isVisible()) {
					if (myWorker.getHideProgressDialog())
						setVisible(false);
					else
						refresh();
				}
				// Reschedules itself every UPDATE_DELAY until the worker dies or reports it is
				// finished, then runs completion exactly once.
				if (!myWorker.isAlive() || myWorker.getFinished())
					executeFinished(doneAction);
				else
					display.timerExec(UPDATE_DELAY, this);
			}
		};
		myWorker.setPriority(Thread.MIN_PRIORITY);
		myWorker.start();
		/* launch the progress timer */
		display.asyncExec(new Runnable() {
			public void run() {
				display.timerExec(UPDATE_DELAY, timer);
			}
		});
	}

	private void executeFinished(@Nullable DoneMethod doneAction) {
		setVisible(false);
		/* display a warning if the thread was cancelled */
		if (displayCancelMessage && myWorker.wasCancelled()) {
			String msg = myWorker.wasRolledBack() ? "The operation was cancelled and rolled back."
					: "The operation was cancelled and only partially completed.";
			SStandardDialog.displayWarningDialog(msg, false);
		} else if (displayCancelMessage && myWorker.isCancelling()) {
			Application.getSharedApplication().displayErrorDialog(
					"The operation couldn't" + " be cancelled.", false);
		}
		if (doneAction != null) {
			// doneAction runs on a new thread, not the UI thread, so it must marshal any UI work
			// itself.
			Thread doneRunner = new Thread() {
				@Override
				public void run() {
					Thread.currentThread().setName("doneAction");
					doneAction.done();
				}
			};
			doneRunner.start();
		}
		// Clearing the worker turns later cancel clicks and refresh runnables that are already
		// queued into no-ops.
		myWorker = null;
	}

	/**
	 * Redraws the progress bar.
	 */
	public void refresh() {
		display.asyncExec(new Runnable() {
			public void run() {
				if (myWorker == null)
					return;
				if (shell == null || shell.isDisposed() || !shell.isVisible())
					return;
				int total = myWorker.getTotalWork();
				// A negative total work means the total is unknown, so the bar is shown as
				// indeterminate.
				if (total > -1) {
					if (progressBar.isIndeterminate())
						progressBar.setIndeterminate(false);
					// This is set after setIndeterminate, which may have replaced the bar and
					// reset its range.
					progressBar.setMaximum(myWorker.getTotalWork());
					progressBar.setSelection(myWorker.getWorkDone());
				} else {
					progressBar.setIndeterminate(true);
				}

				progressMessage.setText(myWorker.getWorkTask());
				if (!myWorker.isCancelling())
					cancelButton.setEnabled(myWorker.isCancelAllowed());
			}
		});
	}

	public void executeAndWait() {
		waitToFinish = true;
		final Display waitDisplay = SwtThread.getDisplay();
		execute(new DoneMethod() {
			public void done() {
				waitToFinish = false;
				waitDisplay.wake();
			}
		});
		// Pumps events while waiting, so the timer and the dialog keep running. The flag is
		// cleared on the doneAction thread.
		while (waitToFinish) {
			if (!SwtThread.getDisplay().readAndDispatch()) {
				SwtThread.getDisplay().sleep();
			}
		}
	}

	@Nullable
	public Shell getParent() {
		return parent;
	}

	public void setParent(Shell parent) {
		this.parent = parent;
	}
}
