/*
 * Drives a modal dialog for creating a Stamps.com account: initView builds the shell, fills its
 * combos, hooks button and field listeners, then attaches validators for three groups (contact
 * address, credentials and security, payment). Each group's outcome is kept in a boolean flag, and
 * any change recomputes whether the sign-up button is enabled from those flags, the certify
 * checkbox and, for bundle promo codes, the price checkbox. Clicking sign-up copies the widget
 * values, registers the account in a BackgroundTask, and on completion syncs sign-up details
 * through TrueKeySync and updates the shell through SwtThread.asyncExec. Nested validators hold
 * the username, security question, answer and password rules.
 */
package com.selsavio.stamps.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.stamps.StampsException;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.stamps.ws.StampsSignUpOptions;
import com.selsavio.cordage.stamps.ws.StampsWebservice;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.truekey.TrueKeySync;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.validation.FieldValuesMatchValidator;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.NonEmptyFieldValidator;
import com.selsavio.util.gui.validation.NumericFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the sign-up shell; the validity flags below are written by validation callbacks
 * and read together by updateSignUpButton.
 */
@SuppressWarnings({"CodeBlock2Expr", "FieldCanBeLocal"})
public class StampsSignUpShellController extends ShellController
{



    // Null before initView and after destroyView; the asynchronous completion handler checks for
    // null before touching widgets.
    @Nullable private StampsSignUpShell shell;
    // Supplies the web service used for the registration call.
    private final StampsShipModule module;
    // Passed to the shell and the registration, and decides the bundle-only steps: the price
    // checkbox rule and the extra metadata sync after success.
    private final StampsSignUpOptions.StampsPromoCode promoCode;



    // All three start false, so the OK button stays disabled until each group has reported a
    // passing result at least once.
    private boolean contactAddressValid = false;
    private boolean securityValid = false;
    private boolean paymentValid = false;



    public StampsSignUpShellController(
        StampsShipModule module,
        StampsSignUpOptions.StampsPromoCode promoCode)
    {
        // The base controller receives the fully qualified class name of this controller.
        super(StampsSignUpShellController.class.getName());
        this.module = module;
        this.promoCode = promoCode;
    }



    @Override
    protected void initView() {
        // The shell is application modal and parented to the main frame, so the rest of the
        // application is blocked while it is open.
        shell = new StampsSignUpShell(MainFrame.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, promoCode);
        setView(shell);
        // Runs before the listeners are wired, so filling the combos and disabling OK does not go
        // through the event handlers.
        fillInData();
        wireEvents();
        wireValidation();
    }



    private void fillInData() {
        // Each combo lists the option descriptions as strings; handleSignUpClicked maps the chosen
        // text back to an option with getByDescription, so item text must equal a description.
        shell.accountTypeCombo.setItems(CoreUtil.toString(StampsSignUpOptions.StampsAccountType.values.toDBStrings()));
        shell.accountTypeCombo.select(0);
        String[] questions = CoreUtil.toString(StampsSignUpOptions.StampsSecurityQuestion.values.toDBStrings());
        // Both question combos share one array of items; the SecurityQuestionValidator instances
        // make sure the two selections differ.
        shell.firstSecurityQuestionCombo.setItems(questions);
        shell.firstSecurityQuestionCombo.select(0);
        shell.secondSecurityQuestionCombo.setItems(questions);
        shell.secondSecurityQuestionCombo.select(0);
        shell.cardTypeCombo.setItems(CoreUtil.toString(StampsSignUpOptions.StampsCreditCardType.values.toDBStrings()));
        shell.cardTypeCombo.select(0);
        // Starts disabled; only updateSignUpButton enables it once every condition holds.
        shell.okButton.setEnabled(false);
    }



    private void wireEvents() {

        // Ticking or unticking the certification only re-evaluates the button; it has no validator
        // of its own.
        shell.iCertifyCheckbox.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                updateSignUpButton();
            }
        });

        shell.cancelButton.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                close();
            }
        });

        shell.okButton.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                handleSignUpClicked();
            }
        });

        // Each edit of the card number re-detects the card type and moves the card type combo to
        // match.
        shell.cardNumberText.addListener(SWT.Modify, new Listener() {
            @Override public void handleEvent(Event event) {
                updateCardTypeCombo();
            }
        });

        // The price checkbox listener is wired only for bundle promo codes, matching
        // updateSignUpButton, which reads that checkbox only in the bundle case.
        if (promoCode.isBundleAccount()) {
            shell.priceCheckBox.addListener(SWT.Selection, new Listener() {
                @Override public void handleEvent(Event event) {
                    updateSignUpButton();
                }
            });
        }

    }



    private void wireValidation() {

        //==========================
        // contact address group
        //==========================

        shell.addressComposite.setIgnoreRequired(new Control[] {shell.addressComposite.getCompanyField()});

        // The company field is excluded from the required check above, so an address without a
        // company can still be valid; each modification recomputes the flag before the button is
        // re-evaluated.
        shell.addressComposite.addListener(SWT.Modify, new Listener() {
            @Override public void handleEvent(Event e) {
                contactAddressValid = shell.addressComposite.isValidAddress();
                updateSignUpButton();
                shell.addressGroupFeedback.setFeedback(
                    (contactAddressValid ?
                        FeedbackLabel.FeedbackStatus.SUCCESS :
                        FeedbackLabel.FeedbackStatus.NONE),
                    contactAddressValid ? "Contact address done." : "");
            }
        });

        //==========================
        // credentials and security group
        //==========================

        SValidationUtil.ValidationContext securityCtx = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback() {
            // The flag is set before updateValidationFeedback runs, because that method calls
            // updateSignUpButton, which reads the flag; here any result that is not an error
            // counts as valid.
            @Override public void validationDone(IFieldValidator.ValidationResult result) {
                securityValid = !result.isError();
                updateValidationFeedback(result, shell.securityGroupFeedback, "Credentials and Security done.");
            }
        });

        // Empty input is reported only by NON_EMPTY; UsernameValidator passes on empty, so a blank
        // field gives one failure, which updateValidationFeedback shows as cleared feedback rather
        // than an error.
        securityCtx.setupField(shell.usernameText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new UsernameValidator(),});

        String passPhraseMsg = "Passwords do not match.";
        // Each password field is matched against the other, so editing either one re-checks the
        // match from that field's side.
        securityCtx.setupField(shell.passwordText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new FieldValuesMatchValidator(shell.retypePasswordText, passPhraseMsg),
            new PasswordValidator(),});

        securityCtx.setupField(shell.retypePasswordText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new FieldValuesMatchValidator(shell.passwordText, passPhraseMsg),});

        // Each question validator is given the other combo so it can reject two identical
        // selections.
        securityCtx.setupField(shell.firstSecurityQuestionCombo,
            new SecurityQuestionValidator("Question 1", shell.secondSecurityQuestionCombo));

        securityCtx.setupField(shell.firstSecurityAnswerText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new SecurityAnswerValidator("Answer 1"),});

        securityCtx.setupField(shell.secondSecurityQuestionCombo,
            new SecurityQuestionValidator("Question 2", shell.firstSecurityQuestionCombo));

        securityCtx.setupField(shell.secondSecurityAnswerText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new SecurityAnswerValidator("Answer 2"),});

        SValidationUtil.setup(securityCtx);

        //==========================
        // payment information group
        //==========================

        SValidationUtil.ValidationContext paymentCtx = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback() {
            @Override public void validationDone(IFieldValidator.ValidationResult result) {
                // Unlike the security group, this flag is true only when the group result is ok.
                paymentValid = result.isOk();
                updateValidationFeedback(result, shell.paymentGroupFeedback, "Payment information done.");
            }
        });

        paymentCtx.setupField(shell.cardHolderNameText, SValidationUtil.NON_EMPTY);
        // A card number must be non-empty and numeric; the card type is not validated here but
        // follows the number through updateCardTypeCombo.
        paymentCtx.setupField(shell.cardNumberText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new NumericFieldValidator("Invalid card number."),});

        SValidationUtil.setup(paymentCtx);

    }



    //=============================================================================================================
    // Shows the first non-empty-check error of a group; missing required values only clear the feedback.
    //=============================================================================================================
    private void updateValidationFeedback(IFieldValidator.ValidationResult result, FeedbackLabel feedbackLabel, String doneMsg) {
        // The button is refreshed first, using the flag the caller has just updated.
        updateSignUpButton();
        String message = doneMsg;
        FeedbackLabel.FeedbackStatus status = FeedbackLabel.FeedbackStatus.SUCCESS;
        // Starts from success and scans the children in order. A failed non-empty check clears the
        // message and status but keeps scanning, while the first other failure sets its message as
        // an error and stops. Example: children [NON_EMPTY failed, PasswordValidator failed] show
        // the password error; [ok, NON_EMPTY failed] show an empty NONE feedback.
        for (IFieldValidator.ValidationResult childRes : result.getChildren()) {
            if (childRes.isOk()) {continue;}
            if (!(childRes.getValidator() instanceof NonEmptyFieldValidator)) {
                message = childRes.getMessage();
                status = FeedbackLabel.FeedbackStatus.ERROR;
                break;
            }
            message = ""; status = FeedbackLabel.FeedbackStatus.NONE;
        }
        feedbackLabel.setFeedback(status, message);
    }



    private void handleSignUpClicked() {
        // Every widget value is read into final locals here, before the task starts, so the
        // background call works only on these copies.
        final StampsSignUpOptions.StampsAccountType accountType = StampsSignUpOptions.StampsAccountType.values.getByDescription(DBString.of(shell.accountTypeCombo.getText()));
        final String username = shell.usernameText.getText();
        final StampsWebservice.CredentialsSettings credentials = new StampsWebservice.CredentialsSettings(username,
            shell.passwordText.getText(),
            StampsSignUpOptions.StampsSecurityQuestion.values.getByDescription(DBString.of(shell.firstSecurityQuestionCombo.getText())),
            shell.firstSecurityAnswerText.getText(),
            StampsSignUpOptions.StampsSecurityQuestion.values.getByDescription(DBString.of(shell.secondSecurityQuestionCombo.getText())),
            shell.secondSecurityAnswerText.getText());
        final OrderAddress contactAddress = shell.addressComposite.getAddress();
        final StampsWebservice.CreditCardSettings ccSettings = new StampsWebservice.CreditCardSettings(contactAddress,
            shell.cardNumberText.getText(),
            null,
            StampsSignUpOptions.StampsCreditCardType.values.getByDescription(DBString.of(shell.cardTypeCombo.getText())),
            shell.cardHolderNameText.getText(),
            shell.cardExpirationMonthCombo.getText(),
            shell.cardExpirationYearCombo.getText());
        // The test-environment checkbox may be absent from the shell, in which case the production
        // service is used.
        final boolean isTestEnvironment = shell.isTestEnvironmentCheckbox != null && shell.isTestEnvironmentCheckbox.getSelection();
        final BackgroundTask sendSignUpRequestTask = new BackgroundTask("Sign Up for Stamps.com Account") {
            @Override public Object call() throws Exception {
                // The failure branches throw StampsException into the catch below, so the task
                // result is either a successful RegisterAccountResult or a String message.
                // Example: a failed result with suggestedUsername "bob12" yields "Username already
                // in use, please choose another one (e.g. bob12)."
                try {
                    StampsWebservice.RegisterAccountResult registerResult = module
                        .getStampsWebServiceInstance(false, isTestEnvironment).registerAccount(accountType,
                            credentials, contactAddress, ccSettings, promoCode );
                    if (!registerResult.isSuccess) {
                        if ((registerResult.suggestedUsername != null) && (!registerResult.suggestedUsername.isEmpty())) {
                            throw new StampsException(
                                String.format("Username already in use, please choose another one (e.g. %s).",
                                    registerResult.suggestedUsername));
                        } else {
                            throw new StampsException("Registration failed, please try again.");
                        }
                    } else {
                        result = registerResult;
                    }
                } catch (Exception e) {
                    // The exception message (or the exception's text if it has none) becomes the
                    // text shown in the general feedback label.
                    result = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return result;
            }
        };
        sendSignUpRequestTask.done = new DoneMethod() {
            @Override public void done() {
                final Object result = sendSignUpRequestTask.getResult();
                // Success is told apart from failure by the result's type, since failures were
                // turned into strings in call.
                final boolean success = (result instanceof StampsWebservice.RegisterAccountResult) && (((StampsWebservice.RegisterAccountResult) result).isSuccess);
                if (success) {
                    // Bundle sign-ups also send the username and the contact address as metadata;
                    // a JSON error here is rethrown unchecked.
                    if (promoCode.isBundleAccount()) {
                        try {
                            new TrueKeySync(new TrueKeyService(), KeyHandler.getInstance().getKey())
                                .syncMetaService(new JSONObject()
                                    .put("bundle", "Stamps.com")
                                    .put("stamps_signup_username", username)
                                    .put("stamps_signup_address", OrderAddress.toJSONObject(contactAddress)));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Runs on every successful sign-up, bundle or not, and uses the contact
                    // address email to name the synced entry.
                    StampsSignUpShellController.syncSignupToTrueKey(contactAddress.getEmail(), username, promoCode);
                }
                // Widget updates are queued through SwtThread.asyncExec; the shell may have been
                // disposed and nulled by destroyView in the meantime, so the runnable returns
                // early in that case.
                SwtThread.asyncExec(new Runnable() {
                    @Override public void run() {
                        if (shell == null || shell.isDisposed()) {return;}
                        // Both buttons are re-enabled on success and on failure, undoing the
                        // disabling done when the request started.
                        shell.okButton.setEnabled(true);
                        shell.cancelButton.setEnabled(true);
                        if (success) {
                            // registration is done: show the result and let the OK button close the shell
                            shell.showRegistrationSuccessful(username);
                            // The shell has made a new OK button with no listeners, so this one only
                            // closes the shell.
                            shell.okButton.addListener(SWT.Selection, new Listener() {
                                @Override public void handleEvent(Event event) {
                                    close();
                                }
                            });
                            // When the registration returns a promo URL, it is opened in the
                            // system browser after the success view is shown.
                            String promoUrl = ((StampsWebservice.RegisterAccountResult) result).promoUrl;
                            if ((promoUrl != null) && (!promoUrl.isEmpty())) {
                                Native.openURL(promoUrl);
                            }
                        } else {
                            // On failure the result is the message string made in call, shown as
                            // an error.
                            shell.generalFeedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, result.toString());
                        }
                    }
                });
            }
        };
        // The task is started first; the buttons are then disabled and the progress message shown
        // so the request cannot be sent twice while it runs.
        sendSignUpRequestTask.start();
        shell.okButton.setEnabled(false);
        shell.cancelButton.setEnabled(false);
        shell.generalFeedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Signing up...");
    }



    private void updateSignUpButton() {
        // Non-bundle codes count the price condition as met, so only bundle sign-ups require the
        // price checkbox.
        boolean priceCheckBoxSelected = promoCode.isBundleAccount() ? shell.priceCheckBox.getSelection() : true;
        shell.okButton.setEnabled(
            contactAddressValid &&
            securityValid &&
            paymentValid && shell.iCertifyCheckbox.getSelection() &&
            priceCheckBoxSelected);
    }



    private void updateCardTypeCombo() {
        // The trimmed number is mapped to a card type name; a null or empty name, or a name not
        // found among the combo items (index -1), falls back to the first item.
        String ccType = SUtility.getCreditCardType(shell.cardNumberText.getText().trim());
        if (ccType == null || ccType.length() == 0) {
            shell.cardTypeCombo.select(0);
        } else {
            int idx = SUtility.stringFind(ccType, shell.cardTypeCombo.getItems());
            shell.cardTypeCombo.select(idx == -1 ? 0 : idx);
        }
    }



    @Override
    protected void destroyView() {
        // Nulling the field after disposal is what the pending completion runnable checks before
        // touching widgets.
        shell.dispose();
        shell = null;
        setView(null);
    }



    // Checks length only; empty or null input passes so the separate non-empty check reports it.
    // Example: "a" has length 1, below 2, and fails; a 15-character name exceeds 14 and fails.
    private static class UsernameValidator implements IFieldValidator<String> {

        private static final int MIN_LENGTH = 2;
        private static final int MAX_LENGTH = 14;

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if ((valueToValidate == null) || (valueToValidate.isEmpty())) {return IS_VALID;}
            if ((valueToValidate.length() < MIN_LENGTH) || (valueToValidate.length() > MAX_LENGTH)) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, String.format("Username length should be from %d to %d characters.", MIN_LENGTH, MAX_LENGTH));
            }
            return IS_VALID;
        }
    }



    // Fails when the selection is the "<choose one>" placeholder (case-insensitive), or when it
    // equals the other combo's current text ignoring case.
    private static class SecurityQuestionValidator implements IFieldValidator<String> {
        private final String fieldName;
        private final Combo anotherQuestionField;
        public SecurityQuestionValidator(String fieldName, Combo anotherQuestionField) {
            this.fieldName = fieldName;
            this.anotherQuestionField = anotherQuestionField;
        }
        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if ("<choose one>".equalsIgnoreCase(valueToValidate)) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, String.format("Please choose one of the options for %s.", fieldName));
            }
            if (valueToValidate.equalsIgnoreCase(anotherQuestionField.getText())) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, "Questions 1 and 2 should not match.");
            }
            return IS_VALID;
        }
    }



    // The same length rule as the username but with a 2 to 33 range, naming the field in the
    // message; empty or null input passes for the non-empty check to report.
    private static class SecurityAnswerValidator implements IFieldValidator<String> {

        private static final int MIN_LENGTH = 2;
        private static final int MAX_LENGTH = 33;

        private final String fieldName;
        public SecurityAnswerValidator(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if ((valueToValidate == null) || (valueToValidate.isEmpty())) {return IS_VALID;}
            if ((valueToValidate.length() < MIN_LENGTH) || (valueToValidate.length() > MAX_LENGTH)) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, String.format("%s length should be from %d to %d characters.", fieldName, MIN_LENGTH, MAX_LENGTH));
            }
            return IS_VALID;
        }
    }



    // Applies the 6 to 14 length rule first, then the pattern rule. Example: "abc" fails on
    // length; "ABC123" has the right length but fails because the first pattern requires a
    // lowercase a–z letter; "abc123" passes both.
    @SuppressWarnings("WeakerAccess")
    private static class PasswordValidator implements IFieldValidator<String> {

        private static final int MIN_LENGTH = 6;
        private static final int MAX_LENGTH = 14;
        private static final Pattern[] passwordPatterns = new Pattern[] {
            Pattern.compile(".*[a-z].*"),
            Pattern.compile(".*\\d.*"),
        };

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if ((valueToValidate == null) || (valueToValidate.isEmpty())) {return IS_VALID;}
            if ((valueToValidate.length() < MIN_LENGTH) || (valueToValidate.length() > MAX_LENGTH)) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, String.format("Password length should be from %d to %d characters.", MIN_LENGTH, MAX_LENGTH));
            }
            if (!isLegalPassword(valueToValidate)) {
                return new IFieldValidator.ValidationResult(this,
                    IFieldValidator.ValidationResultStatus.ERROR, "Password should contain at least 1 letter and 1 number.");
            }
            return IS_VALID;
        }

        /**
         * Returns true only if the whole string matches each pattern, that is, it contains at
         * least one lowercase letter and at least one digit.
         */
        public static boolean isLegalPassword(String pass) {
            for (Pattern p: passwordPatterns) {
                if (!p.matcher(pass).matches()) {return false;}
            }
            return true;
        }
    }



    // Records the sign-up as a new service named "signup-stamps.com-" followed by the email, with
    // the username and promo code as data; done() calls it after each successful registration.
    public static void syncSignupToTrueKey(@NotNull DBString email, @NotNull String username, @NotNull StampsSignUpOptions.StampsPromoCode promoCode) {
        String serviceName = "signup-stamps.com-" + email.toString();
        new TrueKeySync(new TrueKeyService(), KeyHandler.getInstance().getKey())
            .syncNewService(serviceName, new JSONObject().put("username", username).put("promo_code", promoCode.getCode()));
    }



}
