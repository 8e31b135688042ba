/*
 * Builds the sign-in page inside a shared activation wizard window and runs account verification
 * from its buttons. install creates the view, fills in the stored login, shows any error message
 * passed in, then wires the window's buttons, its close event and a non-empty check on both
 * fields. Pressing Next starts a background authentication task. Its finish callback checks the
 * user's company and then, on the UI thread, either reports an error or turns the feature on,
 * restarts uploads, marks the page successful and advances the wizard. Cancel, or closing the
 * window while cancelOnClose is still true, turns the feature off and advances the wizard. Every
 * listener added to the shared window is removed when the view is disposed.
 */
package com.selsavio.readycloud;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudSignInDialogController extends ActivationWizardPageController {
    
    @NotNull
    private static final Logger log = Logger.getLogger(ReadyCloudSignInDialogController.class);
    @NotNull private ReadyCloudSignInDialog view;
    @Nullable private String              message;
    @NotNull private ReadyCloudSignInPage signInPage;
    /**
     * Starts true so that closing the window before a successful sign-in counts as a cancel. The
     * success path clears it through closeDialog(false), so the close listener then skips
     * handleCancel.
     */
    private boolean                       cancelOnClose = true;


    /**
     * A null message means the page opens with no error shown.
     */
    public ReadyCloudSignInDialogController(@Nullable String message, @NotNull ReadyCloudSignInPage signInPage) {
        this.message = message;
        this.signInPage = signInPage;
    }

    @Override
    @NotNull
    public Composite install(@NotNull Composite parent) {
        view = new ReadyCloudSignInDialog(parent, SWT.NONE);
        // Whatever the stored login preference holds is cast to String and shown as the starting
        // user name.
        view.userNameField.setText((String) Preferences.getInstance().getValue(RegistryKey.READYCLOUD_LOGIN));
        if(message != null) {
            view.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, message);
        }
        // The focus request is queued instead of made now, so it runs after install returns and
        // the view has been placed.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                view.userNameField.forceFocus();
            }
        });
        // Both wiring steps use view's fields, so they have to come after the view is created.
        wireEvents();
        wireValidation();
        return view;
    }

    
    private void wireEvents() {
        final Listener nextButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Next is disabled while the task runs, so a second click cannot start another
                // authentication. Each error path turns it back on through setFeedback.
                getParentController().getWindow().getNextButton().setEnabled(false);
                view.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Verifying ReadyCloud account...");
                String login = view.userNameField.getText();
                String password = view.passwordField.getText();
                BackgroundTask authTask = ReadyCloudAPI.getInstance().createAuthenticateTask(login, password, true);
                // Widget and preference changes go through syncExec so that they run on the UI
                // thread. checkUserCompany runs before that, outside it.
                Runnable onFinishTask = () -> {
                        if((Boolean) authTask.getResult()) {
                            ReadyCloudCompanySelectDialogController.getInstance().checkUserCompany();
                            SwtThread.syncExec(() -> {
                                // checkUserCompany is expected to leave the company id known. If
                                // it does not, nothing is saved and Next is re-enabled so the user
                                // can retry.
                                if(!ReadyCloudAPI.getInstance().isCompanyIdKnown()) {
                                    setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "Failed to retrieve company account. Try again.", true);
                                    return;
                                }
                                setFeedback(FeedbackLabel.FeedbackStatus.SUCCESS, "Verified", true);
                                Preferences.getInstance().setReadyCloudEnabled(true);
                                Preferences.getInstance().setValue(RegistryKey.READYCLOUD_SIGNUP_NEXTTIME, 0L);
                                //Restart upload timer
                                ReadyCloudAPI api = ReadyCloudAPI.getInstance();
                                // Stopping and then starting the timer restarts uploads now that
                                // an account is signed in.
                                api.stopUploadTimer();
                                api.startUploadTimer();
                                api.refreshAdditionalInfo();
                                api.notifyStateDidChange();
                                signInPage.setSignInSuccess(true);
                                // Passing false clears cancelOnClose before the wizard moves on,
                                // so a later window close does not turn off the feature that was
                                // just enabled.
                                closeDialog(false);
                            });
                        } else {
                            // A false result shows the error and re-enables Next so the user can
                            // correct the fields.
                            SwtThread.syncExec(() -> setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "Invalid username or password.", true));
                        }
                };
                authTask.setOnFinishCallback(onFinishTask);
                authTask.start();
            }
        };
        final Listener signupButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event event) {
                //User has clicked on the sign up button.
                ReadyCloudSignUpPage signupPage = new ReadyCloudSignUpPage (ReadyCloudSignInDialogController.this);
                // Sign up opens a separate wizard and leaves this page and its listeners in place.
                ActivationWizardWindowController.openWizardWithPage(signupPage);
            }
        };
        final Listener leftButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleCancel();
            }
        };
        getParentController().getWindow().getLeftButton().addListener(SWT.Selection, leftButtonCallback);
        getParentController().getWindow().getMiddleButton().addListener(SWT.Selection, signupButtonCallback);
        getParentController().getWindow().getNextButton().addListener(SWT.Selection, nextButtonCallback);
        final Listener wizardCloseListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // This runs on every close, whether or not the cancel follows.
                getParentController().setWizardActivated();
                //Do not cancel if we had successful sign in
                if(cancelOnClose) {
                    handleCancel();
                }
            }
        };
        getParentController().getWindow().addListener(SWT.Close, wizardCloseListener);
        // The close and button listeners are on the shared wizard window, which outlives this
        // page. They are removed when the view goes away so that a later page's close or buttons
        // do not run this page's handlers.
        view.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // The close listener is removed without a check. Each button is checked first,
                // because calling removeListener on a disposed SWT widget throws.
                getParentController().getWindow().removeListener(SWT.Close, wizardCloseListener);
                if(!getParentController().getWindow().getLeftButton().isDisposed()) {
                    getParentController().getWindow().getLeftButton().removeListener(SWT.Selection, leftButtonCallback);
                }
                if(!getParentController().getWindow().getMiddleButton().isDisposed()) {
                    getParentController().getWindow().getMiddleButton().removeListener(SWT.Selection, signupButtonCallback);
                }
                if(!getParentController().getWindow().getNextButton().isDisposed()) {
                    getParentController().getWindow().getNextButton().removeListener(SWT.Selection, nextButtonCallback);
                }
            }
        });
    }
    
    /**
     * Does nothing if the view or its label is already gone, for example when the page was left
     * while verification was still running. In that case the Next button is also left as it is.
     */
    private void setFeedback(@NotNull final FeedbackLabel.FeedbackStatus status, @NotNull final String message, final boolean nextBtnEnabled) {
        final boolean canUpdateUI = ((view != null) && (!view.isDisposed()) && (view.feedbackLabel != null) && (!view.feedbackLabel.isDisposed()));
    
        if (!canUpdateUI) {
            return;
        }
        view.feedbackLabel.setFeedback(status, message);
        getParentController().getWindow().getNextButton().setEnabled(nextBtnEnabled);
    }
    
    /**
     * Both fields must be non-empty. The callback turns Next off on an ERROR status and on for any
     * other status, and it shares that button with the authentication flow.
     */
    public void wireValidation() {
        SValidationUtil.ValidationCallback showErrorCallback = new SValidationUtil.ValidationCallback() {
            @Override
            public void validationDone(@NotNull final IFieldValidator.ValidationResult result) {
                final boolean validationError = IFieldValidator.ValidationResultStatus.ERROR.equals(result.getStatus());
                getParentController().getWindow().getNextButton().setEnabled(!validationError);
            }
        };
        SValidationUtil.ValidationContext signUpValidationContext = new SValidationUtil.ValidationContext(showErrorCallback);
        signUpValidationContext.setupFields(new Control[]{view.userNameField, view.passwordField}, SValidationUtil.NON_EMPTY);
        SValidationUtil.setup(signUpValidationContext);
    }
    
    /**
     * Turns the feature off and advances the wizard without marking the sign-in page as
     * successful.
     */
    private void handleCancel() {
        Preferences.getInstance().setReadyCloudEnabled(false);
        getParentController().showNextPage();
    }
    
    /**
     * Passing true keeps the rule that a later window close is treated as a cancel.
     */
    public void closeDialog(boolean cancelOnClose){
        this.cancelOnClose = cancelOnClose;
        getParentController().showNextPage();
    }
}
