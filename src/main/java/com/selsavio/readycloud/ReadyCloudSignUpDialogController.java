/*
 * Runs the ReadyCloud sign-up page of the activation wizard. install builds the view, hooks the
 * wizard window's three shared buttons and its close event, and sets up field validation. Sign Up
 * is enabled only when the last validation pass found no error and the terms box is checked. A
 * valid email that differs from the last one checked starts a background lookup of whether that
 * login exists. Sign Up runs SignUpTask, which reads the form on the SWT thread, creates the
 * account off it, and then either shows the error or advances the wizard and starts
 * authentication.
 */
package com.selsavio.readycloud;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.validation.ConfirmPasswordFieldValidator;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.PasswordFieldValidator;
import com.selsavio.util.gui.validation.RegexpEmailValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadyCloudSignUpDialogController extends ActivationWizardPageController {

    /**
     * Starts true so Sign Up stays disabled until a validation pass reports no error; both the
     * validation callback and the terms checkbox listener read it.
     */
    private boolean validationError = true;

    @NotNull
    private ReadyCloudSignUpDialog view;
    /**
     * Email last sent for the existence check. It starts empty, so the first valid email always
     * triggers a check, and VerifyLoginTask reads it when it runs.
     */
    private @NotNull String login = "";
    private @Nullable ReadyCloudSignInDialogController readyCloudSignInDialogController;

    public void setReadyCloudSignInDialogController(@Nullable ReadyCloudSignInDialogController readyCloudSignInDialogController) {
        this.readyCloudSignInDialogController = readyCloudSignInDialogController;
    }

    /**
     * Cleared by "Remind me later" so a later cancel or window close cannot overwrite the stored
     * reminder time with 0.
     */
    private boolean cancelOnClose = true;

    public ReadyCloudSignUpDialogController() {
    }

    @Override
    public @NotNull Composite install(@NotNull Composite parent) {
        // The view must exist before wireValidation and wireEvents run, because both read its
        // fields.
        this.view = new ReadyCloudSignUpDialog(parent, SWT.NONE);

        final Listener leftButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleCancel();
            }
        };

        final Listener middleButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event e) {
                // Reminder time is now plus two calendar days, stored as epoch milliseconds; a
                // click at 09:00 stores 09:00 two days later.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_MONTH, 2);
                Date nextTime = cal.getTime();
                Preferences.getInstance().setValue(RegistryKey.READYCLOUD_SIGNUP_NEXTTIME, nextTime.getTime());
                // Set before showNextPage so that handleCancel returns early if a close or cancel
                // arrives while the page changes.
                cancelOnClose = false;
                getParentController().showNextPage();
                if (readyCloudSignInDialogController != null)
                    readyCloudSignInDialogController.closeDialog(false);
            }
        };

        final Listener nextButtonCallback = new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleSignUpButtonClicked();
            }
        };

        // These buttons belong to the wizard window and outlive this page, so the dispose listener
        // below removes these exact listener instances.
        getParentController().getWindow().getLeftButton().addListener(SWT.Selection, leftButtonCallback);
        getParentController().getWindow().getMiddleButton().addListener(SWT.Selection, middleButtonCallback);
        getParentController().getWindow().getNextButton().addListener(SWT.Selection, nextButtonCallback);
        view.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // The buttons may already be gone when the whole window closes.
                removeButtonCallback(getParentController().getWindow().getLeftButton(), leftButtonCallback);
                removeButtonCallback(getParentController().getWindow().getMiddleButton(), middleButtonCallback);
                removeButtonCallback(getParentController().getWindow().getNextButton(), nextButtonCallback);
            }
        });

        wireValidation();
        wireEvents();

        return view;
    }


    private void handleSignUpButtonClicked() {
        // Each click starts a new task; the task itself disables the buttons, and only the error
        // path enables them again.
        new SignUpTask().start();
    }

    private void wireEvents() {

        view.termsAgree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Uses the same condition as the validation callback, so ticking or unticking the
                // box alone can toggle Sign Up.
                getParentController().getWindow().getNextButton().setEnabled(
                        !validationError && view.termsAgree.getSelection()
                );
            }
        });


        final Listener wizardCloseListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Closing the window counts as a cancel, unless "Remind me later" already cleared
                // cancelOnClose.
                getParentController().setWizardActivated();
                handleCancel();
            }
        };

        getParentController().getWindow().addListener(SWT.Close, wizardCloseListener);

        view.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Without this removal the shared window would keep calling this page's cancel
                // logic after the page is gone.
                getParentController().getWindow().removeListener(SWT.Close, wizardCloseListener);
            }
        });

    }

    private void wireValidation() {

        SValidationUtil.ValidationCallback showErrorCallback = new SValidationUtil.ValidationCallback() {
            @Override
            public void validationDone(@NotNull IFieldValidator.ValidationResult result) {
                // Only an ERROR status disables Sign Up; any other status counts as passing.
                validationError = IFieldValidator.ValidationResultStatus.ERROR.equals(result.getStatus());
                getParentController().getWindow().getNextButton().setEnabled(
                        !validationError && view.termsAgree.getSelection()
                );

                for (Control field : result.getFieldsValidation().keySet()) {
                    // The map value is true when that field failed validation; every key is cast
                    // to TextWithDecoration, so every field registered below must be of that type.
                    Boolean isError = result.getFieldsValidation().get(field);
                    ReadyCloudSignUpDialog.TextWithDecoration fieldWithDecoration = (ReadyCloudSignUpDialog.TextWithDecoration) field;

                    // A valid email that differs from the last checked login starts a lookup; any
                    // other field, and a valid unchanged email, just toggles its decoration.
                    if ("email".equals(fieldWithDecoration.getFieldName()) && !isError &&
                            !login.equals(view.emailField.getText())) {
                        login = view.emailField.getText();
                        final VerifyLoginTask verifyLoginTask = new VerifyLoginTask();
                        final BackgroundTask verifyLoginTaskBack = verifyLoginTask.asBackgroundTask();

                        verifyLoginTaskBack.setOnFinishCallback(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        // The finish callback may run off the UI thread, so widget
                                        // updates are posted to the SWT thread.
                                        SwtThread.asyncExec(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ReadyCloudSignUpDialog.TextWithDecoration loginField =
                                                        (ReadyCloudSignUpDialog.TextWithDecoration) view.emailField;
                                                final Boolean isLoginExists = (Boolean) verifyLoginTaskBack.getResult();

                                                ((ReadyCloudSignUpDialog.TextWithDecoration) view.emailField).stopLoadProgress();
                                                // Only a definite false (login not taken) shows the
                                                // decoration. True or null hides it and disables
                                                // Sign Up, and this callback does not enable it
                                                // again.
                                                if (isLoginExists != null && !isLoginExists) {
                                                    loginField.showDecoration();
                                                } else {
                                                    loginField.hideDecoration();
                                                    getParentController().getWindow().getNextButton().setEnabled(false);
                                                }
                                            }
                                        });
                                    }
                                }
                        );

                        verifyLoginTaskBack.start();

                    } else {
                        if (isError)
                            fieldWithDecoration.hideDecoration();
                        else
                            fieldWithDecoration.showDecoration();
                    }
                }

                // Showing or hiding decorations can change widget sizes, so the whole view is laid
                // out again.
                view.layout(true, true);
            }
        };


        SValidationUtil.ValidationContext signUpValidationContext = new SValidationUtil.ValidationContext(
                showErrorCallback
        );


        signUpValidationContext.setupFields(
                new Control[] {view.firstNameField, view.lastNameField},
                SValidationUtil.NON_EMPTY
        );
        signUpValidationContext.setupField(
                view.emailField,
                new IFieldValidator[]{
                        SValidationUtil.NON_EMPTY,
                        new RegexpEmailValidator()
                }
        );
        signUpValidationContext.setupField(
                view.passwordField,
                new PasswordFieldValidator(6)
        );
        // The confirm field is checked against the password field's current text.
        signUpValidationContext.setupField(
                view.confirmPasswordField,
                new ConfirmPasswordFieldValidator(
                        view.passwordField
                )
        );


        // Runs after every field is registered with the context.
        SValidationUtil.setup(signUpValidationContext);
    }

    private void handleCancel() {
        // Returns early after "Remind me later" so the reminder time it stored is kept.
        if (!cancelOnClose)
            return;

        // Cancel stores 0 as the next time, the same value the successful sign-up path stores.
        Preferences.getInstance().setValue(RegistryKey.READYCLOUD_SIGNUP_NEXTTIME, 0L);
        getParentController().showNextPage();
    }


    /**
     * Posts the start of the email field's spinner to the SWT thread, then queries the API with
     * the current login. The result is stored in the inherited field and returned; the finish
     * callback in wireValidation stops the spinner.
     */
    private class VerifyLoginTask extends Task {
        @Override
        public Object call() throws Exception {
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    ((ReadyCloudSignUpDialog.TextWithDecoration) view.emailField).startLoadProgress();
                }
            });

            result = ReadyCloudAPI.getInstance().isLoginExists(login);

            return result;
        }
    }


    private class SignUpTask extends BackgroundTask {

        /**
         * Filled on the SWT thread in call before the network request reads them from the
         * background thread.
         */
        String firstName;
        String lastName;
        String email;
        String password;

        public SignUpTask() {
            super("Signing up with ReadyCloud");
        }

        @Override
        public Object call() throws Exception {

            // read the form values and lock the buttons in the SWT thread
            SwtThread.syncExec(new Runnable() {
                @Override
                public void run() {
                    firstName = view.firstNameField.getText();
                    lastName = view.lastNameField.getText();
                    email = view.emailField.getText();
                    password = view.passwordField.getText();

                    // Disabling the buttons stops a second submission while the request runs;
                    // processSignUpResult enables them again only on error.
                    setButtonsEnabled(false);
                    view.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Registering ReadyCloud account...");
                }
            });

            // create account
            final JSONObject result = ReadyCloudAPI.getInstance().createAccount(firstName, lastName, email, password, KeyHandler.getInstance().getKey().key);
            // The result is handled on the SWT thread because it updates widgets and changes the
            // wizard page.
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    processSignUpResult(result);
                }
            });

            return null;
        }

        private void processSignUpResult(JSONObject result) {
            // A response with an "error" key shows its text; if that value can't be read as a
            // string, a generic message is shown instead.
            if (result.has("error")) {
                try {
                    view.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, result.getString("error"));
                } catch (JSONException e) {
                    view.feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "There was an error communicating with ReadyCloud. Try again later.");
                }

                getParentController().getWindow().getLeftButton().setEnabled(true);
                getParentController().getWindow().getMiddleButton().setEnabled(true);
                getParentController().getWindow().getNextButton().setEnabled(true);
            }
            else {
                // On success the reminder is reset, the wizard advances, the optional sign-in
                // dialog closes, and authentication starts in the background with the email and
                // password still in the view fields.
                Preferences.getInstance().setValue(RegistryKey.READYCLOUD_SIGNUP_NEXTTIME, 0L);
                getParentController().showNextPage();
                if (readyCloudSignInDialogController != null)
                    readyCloudSignInDialogController.closeDialog(false);
                final BackgroundTask authTask = ReadyCloudAPI.getInstance().createAuthenticateTask(view.emailField.getText(), view.passwordField.getText(), true).asBackgroundTask();
                authTask.setOnFinishCallback(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A null task result counts as a failure.
                            if(!Boolean.TRUE.equals(authTask.getResult()))
                                SStandardDialog.displayErrorDialog("ReadyCloud authentication failed.");
                        }
                    });
                authTask.start();
            }
        }
    }
}
