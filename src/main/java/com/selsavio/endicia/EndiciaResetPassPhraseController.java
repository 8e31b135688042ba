/*
 * Runs a two-step modal dialog that resets an account pass phrase through EndiciaService. initView
 * builds the shell, wires the buttons and sets up live field validation. Each OK click enters
 * doResetPassPhrase. While the answer field is empty, it fetches a challenge question for the
 * entered account and email in a BackgroundTask and reveals it. Once an answer is typed, it hands
 * that answer to executeResetAccountTask. Background tasks write the shared fields
 * securityQuestion and didResetPassPhrase and report through asyncUpdateUI, which posts widget
 * changes to the SWT thread and drops them once the shell is gone. setAccountNumber and
 * setTestEnviroment are meant to be called before the view is built, since initView shows the
 * account number and both tasks read these fields.
 */
package com.selsavio.endicia;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.validation.EmailFieldValidator;
import com.selsavio.util.gui.validation.FieldValuesMatchValidator;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EndiciaResetPassPhraseController extends ShellController
{
	/**
	 * Null before initView and again after destroyView; enableButtons, asyncUpdateUI and
	 * doResetPassPhrase check for null and disposal before touching widgets.
	 */
	@Nullable private EndiciaResetPassPhraseShell shell = null;

	@NotNull private String accountNumber = "";
	private boolean isTestEnvironment;
	private String securityQuestion;
	/**
	 * Captured from the pass phrase field on the first OK click, reused by the reset call on a
	 * later click, and read by callers through getNewPassPhrase.
	 */
	@NotNull private String newPassPhrase = "";

	/**
	 * Holds the boolean returned by the reset call; cleared at the start of every OK click so an
	 * earlier true does not outlive a new attempt.
	 */
	private boolean didResetPassPhrase = false;

	public EndiciaResetPassPhraseController()
	{
		super(EndiciaPassPhraseController.class.getName());
	}

	@NotNull
	public String getNewPassPhrase()
	{
		return newPassPhrase;
	}

	public boolean didResetPassPhrase()
	{
		return didResetPassPhrase;
	}

	public void setAccountNumber(@NotNull String accountNumber)
	{
		this.accountNumber = accountNumber;
	}

	public void setTestEnviroment(boolean isTestEnvironment)
	{
		this.isTestEnvironment = isTestEnvironment;
	}

	@Override
	protected void initView()
	{
		this.shell = new EndiciaResetPassPhraseShell(MainFrame.getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		this.setView(this.shell);

		// OK stays off until the validation callback reports the whole result as valid.
		this.shell.okButton.setEnabled(false);
		this.shell.accountNumberLabel.setText(this.accountNumber);

		this.shell.okButton.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				doResetPassPhrase();
			}
		});

		this.shell.cancelButton.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				close();
			}
		});

		// validation
		SValidationUtil.ValidationContext vc = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback()
		{
			@Override
			public void validationDone(IFieldValidator.ValidationResult result)
			{
				// Only failures from the match and email validators produce a message, and the
				// first one found is shown; an empty-field failure only keeps OK disabled while
				// the label is cleared.
				shell.okButton.setEnabled(result.isOk());
				boolean errorFeedback = false;
				for (IFieldValidator.ValidationResult child : result.getChildren()) {
					if (( child.getValidator() instanceof FieldValuesMatchValidator && child.isError() ) ||
						( child.getValidator() instanceof EmailFieldValidator && child.isError() )) {
						shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, child.getMessage());
						errorFeedback = true;
						break;
					}
				}
				if (!errorFeedback) shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
			}
		});
		vc.setupField(this.shell.emailField, SValidationUtil.NON_EMPTY, SValidationUtil.EMAIL);
		String passwordsDoNotMatch = "Passwords do not match.";
		// Each pass phrase field carries a match validator pointing at the other, so a mismatch is
		// reported from whichever of the two is checked.
		vc.setupField(this.shell.passPhrase, SValidationUtil.NON_EMPTY, new FieldValuesMatchValidator(this.shell.passPhraseConfirm, passwordsDoNotMatch));
		vc.setupField(this.shell.passPhraseConfirm, SValidationUtil.NON_EMPTY, new FieldValuesMatchValidator(this.shell.passPhrase, passwordsDoNotMatch));
		SValidationUtil.setup(vc);
	}

	private void doResetPassPhrase()
	{
		if (this.shell == null || this.shell.isDisposed()) return;

		this.didResetPassPhrase = false;

		// first check if we already have the answer and if so, just execute the step 2 task
		if (!this.shell.getSecurityQuestionAnswer().isEmpty()) {
			// A non-empty answer means an earlier click already revealed the question group, so
			// the challenge lookup is skipped and the pass phrase stored on that earlier click is
			// sent.
			executeResetAccountTask(this.shell.getSecurityQuestionAnswer(), this.newPassPhrase);
			// Buttons are disabled through the queued update here, and they stay off until the
			// reset task's done callback re-enables them.
			asyncUpdateUI(false, FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Resetting pass phrase...");
			return;
		}

		// we're at step 1 ...
		final String email = this.shell.emailField.getText();
		this.newPassPhrase = this.shell.passPhrase.getText();
		BackgroundTask getChallengeQuestionTask = new BackgroundTask("Reset Endicia Pass Phrase - Get Challenge Question")
		{
			@Override
			public Object call() throws Exception
			{
				try {
					// Runs off the UI thread; the question goes into the shared field instead of
					// the task result, because the result carries only the status marker or an
					// error message.
					securityQuestion = EndiciaService.getResetAccountChallengeQuestion(accountNumber, email, isTestEnvironment);
					result = SUCCESS;
				}
				catch (Exception e) {
					// The error comes back as the exception's message string, which the done
					// callback tells apart from success by its type.
					result = e.getMessage();
				}

				return result;
			}
		};
		getChallengeQuestionTask.done = new DoneMethod()
		{
			@Override
			public void done()
			{
				Object result = getChallengeQuestionTask.getResult();
				// Success needs the DBString marker. If a thrown exception's message is "Invalid
				// email", the result is a String, fails instanceof and is shown as the error. A
				// null message leaves result null and shows "Unknown Error".
				boolean success = (result instanceof DBString) && result.equals(SUCCESS);
				if (!success) {
					asyncUpdateUI(true, FeedbackLabel.FeedbackStatus.ERROR, (result != null) ? result.toString() : "Unknown Error");
					return;
				}
				// Revealing the group resizes the shell, so it is queued on the SWT thread, and
				// the feedback reset is queued behind it.
				SwtThread.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						shell.setSecurityQuestionGroupVisible(true, true, securityQuestion);
						asyncUpdateUI(true, FeedbackLabel.FeedbackStatus.NONE, "");
					}
				});
			}
		};
		getChallengeQuestionTask.start();
		// Disabling and the progress message run directly here because this method is reached from
		// the OK listener on the UI thread.
		this.enableButtons(false);
		this.shell.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Resetting pass phrase...");
	}

	/**
	 * Status marker compared with equals in both done callbacks; any other result value is treated
	 * as an error message.
	 */
	private static final DBString SUCCESS = DBString.of("Success");

	private void executeResetAccountTask(@NotNull final String answer, @NotNull final String newPassPhrase)
	{
		BackgroundTask resetAccountTask = new BackgroundTask("Reset Endicia Pass Phrase - Change Pass Phrase")
		{
			@Override
			public Object call() throws Exception
			{
				try {
					// SUCCESS only means the call did not throw; the boolean it returns is kept
					// separately in didResetPassPhrase for the caller.
					didResetPassPhrase = EndiciaService.resetSuspendedAccount(accountNumber, answer, newPassPhrase, isTestEnvironment);
					result = SUCCESS;
				}
				catch (Exception e) {
					result = e.getMessage();
				}

				return result;
			}
		};
		resetAccountTask.done = new DoneMethod()
		{
			@Override
			public void done()
			{
				Object result = resetAccountTask.getResult();
				boolean success = (result instanceof DBString) && result.equals(SUCCESS);
				// The message update is queued first and the teardown second, so the teardown runs
				// after it; any update queued later returns early because destroyView nulls the
				// shell.
				if (success) {
					asyncUpdateUI(true, FeedbackLabel.FeedbackStatus.NONE, "Pass Phrase was reset");
					SwtThread.asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							destroyView();
						}
					});
				}
				else
					asyncUpdateUI(true, FeedbackLabel.FeedbackStatus.ERROR, (result != null) ? result.toString() : "Unknown Error");
			}
		};
		resetAccountTask.start();
	}

	private void enableButtons(boolean enable)
	{
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.okButton.setEnabled(enable);
			this.shell.cancelButton.setEnabled(enable);
		}
	}

	@Override
	protected void destroyView()
	{
		// Nulling the field makes any still-queued asyncUpdateUI runnables return without touching
		// disposed widgets.
		if (this.shell != null) this.shell.dispose();
		this.shell = null;
		this.setView(null);
	}

	/**
	 * Callable from task threads: the update is posted to the SWT thread and skipped if the shell
	 * is null or disposed by the time it runs.
	 */
	private void asyncUpdateUI(final boolean enable, final FeedbackLabel.FeedbackStatus status, final String message)
	{
		SwtThread.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (shell == null) return;
				if (shell.isDisposed()) return;
				enableButtons(enable);
				shell.feedbackLabel.setFeedback(status, message);
			}
		});
	}
}
