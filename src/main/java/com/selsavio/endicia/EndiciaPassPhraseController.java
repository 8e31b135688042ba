/*
 * Drives a modal dialog that changes the account's pass phrase. initView builds the
 * EndiciaPassPhraseShell, shows the account username, wires the buttons and sets up validation
 * that enables OK only while both pass-phrase fields are non-empty and equal. Pressing OK runs the
 * service call in a BackgroundTask, whose done handler posts back to the SWT thread to re-enable
 * the buttons and then either close the dialog or show the failure text. Every method shares the
 * shell field, which becomes null once destroyView runs, and the async callback checks for that
 * before touching widgets.
 */
package com.selsavio.endicia;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.validation.FieldValuesMatchValidator;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class EndiciaPassPhraseController extends ShellController {
	@Nullable
	private EndiciaPassPhraseShell shell;

	public EndiciaPassPhraseController() {
		super(EndiciaPassPhraseController.class.getName());
	}

	@Override
	protected void initView() {
		shell = new EndiciaPassPhraseShell(MainFrame.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setView(shell);

		// OK starts disabled; the validation callback enables it once both fields pass.
		shell.okButton.setEnabled(false);

		shell.accountNumberLabel.setText(EndiciaShipModule.instance().getEndiciaAccount().getUsername());

		shell.okButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doChangePassPhrase();
			}
		});
		shell.cancelButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				close();
			}
		});

		SValidationUtil.ValidationContext context;
		context = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback() {
			public void validationDone(IFieldValidator.ValidationResult result) {
				// Only the first failing match validator's message is shown. A failure that comes
				// only from an empty field disables OK but clears the feedback text.
				shell.okButton.setEnabled(result.isOk());
				// set error message for passwords not matching:
				boolean errorFeedback = false;
				for (IFieldValidator.ValidationResult child : result.getChildren()) {
					if (child.getValidator() instanceof FieldValuesMatchValidator && child.isError()) {
						shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, child.getMessage());
						errorFeedback = true;
						break;
					}
				}
				if (!errorFeedback) {
					shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
				}
			}
		});

		// Each field gets its own match check against the other, so a mismatch is caught whichever
		// field was edited last.
		String passwordsDoNotMatch = "Passwords do not match.";
		context.setupField(shell.passPhrase,
						   SValidationUtil.NON_EMPTY,
						   new FieldValuesMatchValidator(shell.passPhraseConfirm, passwordsDoNotMatch)
		);
		context.setupField(shell.passPhraseConfirm,
						   SValidationUtil.NON_EMPTY,
						   new FieldValuesMatchValidator(shell.passPhrase, passwordsDoNotMatch)
		);

		SValidationUtil.setup(context);
	}//initView

	private void doChangePassPhrase() {

		// The text is read here on the SWT thread, because the background task's call method must
		// not touch widgets.
		final String newPassPhrase = shell.passPhrase.getText();

		final EndiciaAccount account = EndiciaShipModule.instance().getEndiciaAccount();

		final BackgroundTask changePassPhraseTask = new BackgroundTask("Change Endicia Pass Phrase") {
			@Override
			public Object call() throws Exception {
				try {
					EndiciaService.changePassPhrase(account.getUsername(), account.getPassword(),
													newPassPhrase, account.isTestEnvironment());
					// The stored password changes only after the service call returns without
					// throwing, so a failed change keeps the old value.
					account.setPassword(newPassPhrase);
					result = DBString.of("Success");
				} catch (Exception e) {
					// On failure the result becomes the exception message (or the exception text if
					// it has none), a String, which the done handler treats as failure and displays.
					result = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				return result;
			}
		};
		changePassPhraseTask.done = new DoneMethod() {
			@Override
			public void done() {
				final Object result = changePassPhraseTask.getResult();
				// Success means a DBString equal to "Success". The failure path stores a plain
				// String, so even an exception whose message is "Success" counts as failure.
				final boolean success = (result instanceof DBString) &&
										((DBString)result).equals(DBString.of("Success"));
				SwtThread.asyncExec(new Runnable() {
					@Override
					public void run() {
						// The dialog may be closed and destroyed while the task runs; destroyView
						// sets shell to null, and this guard then skips the update.
						if (shell == null || shell.isDisposed()) {
							return;
						}
						enableButtons(true);
						if (success) {
							close();
						}
						else {
							shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, result.toString());
						}
					}
				});
			}
		};

		// The task starts before the buttons are disabled. Because the done handler posts its
		// widget work with asyncExec, that work runs on the SWT thread only after this method
		// returns, so it cannot be overtaken by the disable call.
		changePassPhraseTask.start();
		enableButtons(false);
		shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Changing pass phrase...");
	}

	private void enableButtons(boolean enable) {
		shell.okButton.setEnabled(enable);
		shell.cancelButton.setEnabled(enable);
	}

	@Override
	protected void destroyView() {
		// The widgets are disposed before the field is cleared and the view is detached, so later
		// callbacks see null and stop.
		shell.dispose();
		shell = null;
		setView(null);
	}
}
