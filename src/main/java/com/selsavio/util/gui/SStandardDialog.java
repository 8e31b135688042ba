package com.selsavio.util.gui;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.task.TaskProgressDialogShell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Presents standard dialog boxes with various combinations of icon and buttons.
 */
public class SStandardDialog {
	/**
	 * When set, the message and warning dialogs only record and print the text instead of showing
	 * a box; error and confirm dialogs still open.
	 */
	public static boolean testMode = false;

	public static String messageDisplayed;

	/**
	 * Column width used for word-wrapping messages on platforms other than Mac.
	 */
	private static final int MAX_WIDTH = 55;

	/**
	 * An enum holding the various icons:
	 * {@link #QUESTION}, {@link #INFO}, {@link #WARNING} and {@link #ERROR}.
	 */
	public enum Icon {
		QUESTION(SWT.ICON_QUESTION),
		INFO(SWT.ICON_INFORMATION),
		WARNING(SWT.ICON_WARNING),
		ERROR(SWT.ICON_ERROR);

		final int swtFlag;

		Icon(int swtFlag) {
			this.swtFlag = swtFlag;
		}
	}

	public static final int ANSWER_YES = SWT.YES;
	public static final int ANSWER_NO = SWT.NO;
	public static final int ANSWER_OK = SWT.OK;
	public static final int ANSWER_CANCEL = SWT.CANCEL;
	public static final int ANSWER_ABORT = SWT.ABORT;
	public static final int ANSWER_RETRY = SWT.RETRY;
	public static final int ANSWER_IGNORE = SWT.IGNORE;

	/**
	 * An enum holding various button-based options. Choose from
	 * {@link #OK}, {@link #OK_CANCEL}, {@link #YES_NO}, {@link #YES_NO_CANCEL},
	 * {@link #RETRY_CANCEL} and {@link #ABORT_RETRY_IGNORE}.
	 */
	public enum Options {
		OK(SWT.OK),
		OK_CANCEL(SWT.OK | SWT.CANCEL),
		YES_NO(SWT.YES | SWT.NO),
		YES_NO_CANCEL(SWT.YES | SWT.NO | SWT.CANCEL),
		RETRY_CANCEL(SWT.RETRY | SWT.CANCEL),
		ABORT_RETRY_IGNORE(SWT.ABORT | SWT.RETRY | SWT.IGNORE);

		final int swtFlag;

		Options(int swtFlag) {
			this.swtFlag = swtFlag;
		}
	}

	private final String title;
	private final String message;
	private final int style;
	private final boolean waitForDismissal;
	private int returnValue;

	/**
	 * @param title             The text to be displayed as the title of the dialog
	 * @param message           The text to be displayed in the dialog
	 * @param icon              The icon to display
	 * @param options           The option buttons to display
	 * @param waitForDismissal  See {@link #open()}
	 */
	public SStandardDialog(String title, @NotNull String message,
						   @NotNull Icon icon, @NotNull Options options,
						   boolean waitForDismissal) {
		this.title = title;
		// The message is only wrapped on platforms other than Mac
		if (!CoreUtil.isMac()) {
			this.message = SUtility.wordWrap(message, MAX_WIDTH);
		} else {
			this.message = message;
		}
		// Icon and button flags are separate SWT bits, so OR-ing them makes one MessageBox style.
		style = icon.swtFlag | options.swtFlag;
		this.waitForDismissal = waitForDismissal;
		// Until open() runs a dialog, the return value reads as OK.
		this.returnValue = SWT.OK;
	}

	/**
	 * Displays an Error dialog with the specified message without waiting
	 * for the dialog to be dismissed.
	 */
	public static void displayErrorDialog(@NotNull String message) {
		displayErrorDialog(message, false);
	}

	public static void displayErrorDialog(@NotNull String message, boolean waitForDismissal) {
		SStandardDialog dlg = new SStandardDialog("Error", message, Icon.ERROR,
				Options.OK, waitForDismissal);
		dlg.open();
	}

	public static void displayMessageDialog(@NotNull String message, boolean waitForDismissal) {
		if (testMode) {
			messageDisplayed = message;
			System.out.println("displayMessageDialog: " + message);
			return;
		}
		SStandardDialog dlg = new SStandardDialog("Message", message,
				Icon.INFO, Options.OK, waitForDismissal);
		dlg.open();
	}

	public static void displayWarningDialog(@NotNull String message, boolean waitForDismissal) {
		if (testMode) {
			messageDisplayed = message;
			System.out.println("displayWarningDialog: " + message);
			return;
		}
		SStandardDialog dlg = new SStandardDialog("Warning", message,
				Icon.WARNING, Options.OK, waitForDismissal);
		dlg.open();
	}

	/**
	 * Displays a standard confirmation dialog with the specified message and
	 * blocks until the dialog is dismissed.
	 *
	 * @return {@link SWT#YES} or {@link SWT#NO}
	 */
	public static int displayConfirmDialog(@NotNull String message) {
		SStandardDialog dlg = new SStandardDialog("Confirmation", message,
				Icon.QUESTION, Options.YES_NO, true);
		dlg.open();
		// The dialog waits for dismissal, so the answer is set by the time this line reads it.
		return dlg.getReturnValue();
	}

	/**
	 * @return The constant related to the button that was pressed. {@link SWT#OK}, {@link SWT#YES}
	 * etc. Only available if {@link #open()} or {@link #open(Shell)} has been called.
	 */
	public int getReturnValue() {
		return returnValue;
	}

	public void open() {
		open(null);
	}

	/**
	 * Opens the dialog. It blocks until the dialog is dismissed if and only if
	 * {@code waitForDismissal} was set; otherwise the dialog is shown
	 * asynchronously.
	 */
	public void open(@Nullable final Shell parent) {
		Runnable run = new Runnable() {
			public void run() {
				Shell shell;
				if (parent != null) {
					shell = parent;
				} else {
					shell = SwtThread.getDisplay().getActiveShell();
					// A progress dialog shell is skipped as a parent, and the main frame is used
					// in its place.
					if (shell instanceof TaskProgressDialogShell) {
						shell = null;
					}
				}
				if (shell == null) {
					shell = MainFrame.getShell();
				}
				if (shell.isDisposed()) {
					shell = null;
				}
				boolean tempShell = false;
				// With no usable parent, a temporary shell is made and disposed once the box
				// closes.
				if (shell == null) {
					tempShell = true;
					shell = new Shell();
				}
				MessageBox box = new MessageBox(shell, style | SWT.ON_TOP);
				box.setText(title);
				box.setMessage(message);
				returnValue = box.open();
				if (tempShell) {
					shell.dispose();
				}
			}
		};
		// With async display, returnValue is set later on the UI thread, so getReturnValue() right
		// after open() can still read OK.
		if (waitForDismissal) {
			SwtThread.syncExec(run);
		} else {
			SwtThread.asyncExec(run);
		}
	}
}
