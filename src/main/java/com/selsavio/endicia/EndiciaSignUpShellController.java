/*
 * Runs a modal dialog that signs a user up for an account through the sign-up web service. It
 * fills the dialog's choice lists, wires widget events, and keeps three validity flags for contact
 * address, security and payment. Those flags, plus the certify checkbox and, for free-bundle
 * accounts, the price checkbox, decide whether OK is enabled. On OK it builds the request from the
 * fields and sends it on a background task; on success it stores temporary account settings, syncs
 * sign-up data through TrueKeySync and shows the confirmation number. initView must run before any
 * handler, since they all read the shell it creates; destroyView disposes and nulls that shell,
 * and the late UI callback checks for this.
 */
package com.selsavio.endicia;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.endicia.ws.EndiciaUserSignUpRequest;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.truekey.TrueKeySync;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.validation.FieldValuesMatchValidator;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.NonEmptyFieldValidator;
import com.selsavio.util.gui.validation.NumericFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;
import com.selsavio.util.gui.validation.USPostalCodeValidator;
import com.selsavio.util.gui.validation.USStateValidator;

import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class EndiciaSignUpShellController extends ShellController {
    /**
     * Created in initView and set back to null in destroyView. Every listener and the inner
     * validator classes dereference it, so they only work while the dialog is open.
     */
    @Nullable private EndiciaSignUpShell shell;

    /**
     * The three group flags start false, so OK stays disabled until each group's validation
     * callback has reported success at least once; updateSignUpButton combines them.
     */
    private boolean contactAddressValid = false;
    private boolean securityValid = false;
    private boolean paymentValid = false;

    /**
     * Decides three things: whether the price checkbox is also needed to enable OK, whether
     * billing type TP is sent, and whether extra bundle metadata is synced after a successful
     * sign-up.
     */
    private final boolean freeBundleAccount;


    public EndiciaSignUpShellController(boolean freeBundleAccount) {
        super(EndiciaSignUpShellController.class.getName());
        this.freeBundleAccount = freeBundleAccount;
    }

    @Override
    protected void initView() {
        // The dialog is application-modal over the main frame. Choice lists are filled before
        // validation is wired, so the challenge-question and card-type validators see real items
        // and not empty combos.
        shell = new EndiciaSignUpShell(MainFrame.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL,
                freeBundleAccount);
        setView(shell);

        fillInData();
        wireEvents();
        wireValidation();
    }

    private void fillInData() {
        // Item 0, "<Choose one>", is the sentinel that the challenge-question validator rejects
        // case-insensitively, so the default selection counts as invalid until the user picks a
        // real question.
        shell.challengeQuestionCombo.setItems(new String[] {
            "<Choose one>",
            "What is my paternal Grandfather’s middle name?",
            "What is my maternal Grandmother’s middle name?",
            "What is my father’s mother’s maiden name?",
            "What city/state/country was my father born?",
            "What was my favorite toy when I was a child?",
            "What hospital was my oldest child born in?",
            "What model was my first car?",
            "What is the middle name my spouse’s oldest sibling?",
            "What is the middle name of my youngest sibling?",
            "When I was a child, I wanted to be a ..."
        });
        shell.challengeQuestionCombo.select(0);

        // Item 0 of this combo also serves as the fallback when the card-number listener can't
        // match a detected card type.
        shell.cardTypeCombo.setItems(CoreUtil.toString(EndiciaUserSignUpRequest.CreditCardType.values.toDBStrings()));
        shell.cardTypeCombo.select(0);

        // default state is that information is invalid, so the button should be disabled
        shell.okButton.setEnabled(false);
    }

    private void wireEvents() {
        // Unchecking "same billing address" shows the separate card address fields; their
        // validators only apply while this box is unchecked.
        shell.sameBillingAddressCheckbox.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                shell.setCreditCardAddressVisible(!shell.sameBillingAddressCheckbox.getSelection());

                // for reapplying validation on the card address fields when field is switched between
                // visible/invisible states
                shell.cardNumberText.setText(shell.cardNumberText.getText());
            }
        });

        // Both payment radio buttons share one rule: the checking-account fields are shown exactly
        // when the checking radio is selected. Either button's selection event therefore gives the
        // same result.
        shell.useCreditCardPaymentRadioButton.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                shell.setCheckingAccountDetailsVisible(shell.useCheckingAccountPaymentRadioButton.getSelection());

                // for reapplying validation on the card number/checking account number fields when field is switched
                // between visible/invisible states
                shell.cardNumberText.setText(shell.cardNumberText.getText());
            }
        });

        shell.useCheckingAccountPaymentRadioButton.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                shell.setCheckingAccountDetailsVisible(shell.useCheckingAccountPaymentRadioButton.getSelection());

                // for reapplying validation on the card number/checking account number fields when field is switched
                // between visible/invisible states
                shell.cardNumberText.setText(shell.cardNumberText.getText());
            }
        });

        shell.iCertifyCheckbox.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(Event event) {
                updateSignUpButton();
            }
        });

        // The price checkbox is only listened to, and only required, for free-bundle accounts;
        // updateSignUpButton treats it as selected otherwise.
        if (freeBundleAccount) {
            shell.priceCheckBox.addListener(SWT.Selection, new Listener() {
                @Override public void handleEvent(Event event) {
                    updateSignUpButton();
                }
            });
        }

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

        // Auto-selects the card type as the number is typed. For example, a number reported as
        // "Discover" becomes "Discover-Novus", its index is looked up among the combo items, and
        // if it is absent (-1) item 0 is selected.
        shell.cardNumberText.addListener(SWT.Modify, new Listener() {
            @Override public void handleEvent(Event event) {
                // 'SUtility.getCreditCardType' reports Discover network cards as 'Discover', while the
                // description of this kind of card in the enum is 'Discover-Novus'.
                String ccType = SUtility.getCreditCardType(shell.cardNumberText.getText().trim())
                    .replace("Discover", "Discover-Novus");
                if (ccType == null || ccType.length() == 0) {
                    shell.cardTypeCombo.select(0);
                } else {
                    int idx = SUtility.stringFind(ccType, shell.cardTypeCombo.getItems());
                    shell.cardTypeCombo.select(idx == -1 ? 0 : idx);
                }
            }
        });
    }

    private void wireValidation() {
        // The company field is excluded from the required-field check, so an address without a
        // company can still be valid.
        shell.addressComposite.setIgnoreRequired(new Control[] {shell.addressComposite.getCompanyField()});

        shell.addressComposite.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // The special-rule error takes priority in the group label; when there is none, a
                // valid address shows a success message and an invalid one clears the label.
                contactAddressValid = shell.addressComposite.isValidAddress();
                String specialRuleError = shell.addressComposite.getSpecialRuleError();
                updateSignUpButton();
                if (specialRuleError != null) {
                    shell.addressGroupFeedback.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, specialRuleError);
                } else {
                    shell.addressGroupFeedback.setFeedback(
                        contactAddressValid ? FeedbackLabel.FeedbackStatus.SUCCESS : FeedbackLabel.FeedbackStatus.NONE,
                        contactAddressValid ? "Contact address done." : ""
                    );
                }
            }
        });
        // trigger once, to propagate address state
        shell.addressComposite.getCompanyField().setText(shell.addressComposite.getCompanyField().getText());

        // On focus, a required-field error is shown only when an empty required address field
        // comes earlier in tab order than the focused field. The error is also shown when the
        // focused control is outside the address composite (tab index -1). For example, if the
        // first empty required field has index 2, focusing index 5 shows the error and focusing
        // index 1 does not.
        shell.addFocusListenerToFields(
            new FocusListener() {
                @Override public void focusLost(FocusEvent event) {
                    // no need to clear any invalid address messages - this will be done by main event
                }

                @Override public void focusGained(FocusEvent event) {
                    Control control = (Control) event.getSource();
                    Control firstEmptyRequiredField = shell.addressComposite.getFirstEmptyRequiredField();
                    int focusedControlTabIndex = shell.addressComposite.getTabIndex(control);
                    if (firstEmptyRequiredField != null) {
                        if (focusedControlTabIndex != -1) {
                            int firstEmptyRequiredFieldIndex = shell.addressComposite.getTabIndex(firstEmptyRequiredField);
                            if (firstEmptyRequiredFieldIndex < focusedControlTabIndex) {
                                shell.addressGroupFeedback.setFeedback(
                                    FeedbackLabel.FeedbackStatus.ERROR,
                                    String.format(
                                        "Field %s is required.",
                                        shell.addressComposite.getFieldName(firstEmptyRequiredField)
                                    )
                                );
                            }
                        } else {
                            shell.addressGroupFeedback.setFeedback(
                                FeedbackLabel.FeedbackStatus.ERROR,
                                String.format(
                                    "Field %s is required.",
                                    shell.addressComposite.getFieldName(firstEmptyRequiredField)
                                )
                            );
                        }
                    }
                }
            });


        // The security group counts as valid whenever the combined result is not an error. The
        // payment group below needs isOk instead, so the two groups treat non-error, non-ok
        // results differently.
        SValidationUtil.ValidationContext securityCtx = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback() {
            @Override
            public void validationDone(IFieldValidator.ValidationResult result) {
                securityValid = !result.isError();
                updateValidationFeedback(result, shell.securityGroupFeedback, "Security done.");
            }
        });
        String passPhraseMsg = "Pass phrases do not match.";
        // Neither password may equal any of these contact fields, compared ignoring case;
        // PasswordValidator reports a match as a warning, not an error.
        Text[] notMatchFields = new Text[] {
            shell.addressComposite.getFirstNameField(),
            shell.addressComposite.getLastNameField(),
            shell.addressComposite.getCompanyField(),
            shell.addressComposite.getAddress1Field(),
            shell.addressComposite.getAddress2Field(),
            shell.addressComposite.getCityField(),
            shell.addressComposite.getPostalCodeField(),
            shell.addressComposite.getPhoneField(),
            shell.addressComposite.getEmailField()
        };
        // The user's pass phrase is validated here, but handleSignUpClicked sends a generated pass
        // phrase to the service and keeps the typed one only in the temporary settings.
        securityCtx.setupField(shell.passPhraseText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new FieldValuesMatchValidator(shell.retypePassPhraseText, passPhraseMsg),
            new PasswordValidator(64, "Pass Phrase", shell.webPasswordText, notMatchFields)
        });
        securityCtx.setupField(shell.retypePassPhraseText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY, new FieldValuesMatchValidator(shell.passPhraseText, passPhraseMsg)
        });

        String webPassMsg = "Web passwords do not match.";
        securityCtx.setupField(shell.webPasswordText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new FieldValuesMatchValidator(shell.retypeWebPasswordText, webPassMsg),
            new PasswordValidator(16, "Web Password", shell.passPhraseText, notMatchFields)
        });
        securityCtx.setupField(shell.retypeWebPasswordText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY, new FieldValuesMatchValidator(shell.webPasswordText, webPassMsg)
        });

        // Case-insensitive comparison with the sentinel item, so only the placeholder choice
        // fails.
        securityCtx.setupField(shell.challengeQuestionCombo, new IFieldValidator<String>() {
            @Override
            public IFieldValidator.ValidationResult validate(String valueToValidate) {
                if ("<choose one>".equalsIgnoreCase(valueToValidate)) {
                    return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                            "Choose one of the security questions.");
                } else {
                    return IS_VALID;
                }
            }
        });

        securityCtx.setupField(shell.challengeAnswerText, new IFieldValidator[] {
            SValidationUtil.NON_EMPTY,
            new ChallengeAnswerValidator()
        });

        SValidationUtil.setup(securityCtx);


        // paymentValid requires isOk, while securityValid only requires that the result is not an
        // error.
        SValidationUtil.ValidationContext paymentCtx = new SValidationUtil.ValidationContext(new SValidationUtil.ValidationCallback() {
            @Override
            public void validationDone(IFieldValidator.ValidationResult result) {
                paymentValid = result.isOk();
                updateValidationFeedback(result, shell.paymentGroupFeedback, "Payment options done.");
            }
        });

        // The card number is required unless checking-account payment is selected, and must be
        // numeric.
        paymentCtx.setupField(shell.cardNumberText, new IFieldValidator[] {
            new IFieldValidator<String>() {
                @Override
                public IFieldValidator.ValidationResult validate(String valueToValidate) {
                    boolean checking = !shell.isDisposed() && !shell.useCheckingAccountPaymentRadioButton.isDisposed()
                        && shell.useCheckingAccountPaymentRadioButton.getSelection();
                    return checking ? IS_VALID : SValidationUtil.NON_EMPTY.validate(valueToValidate);
                }
            },
            new NumericFieldValidator("Invalid card number.")
        });
        // One CardAddressValidator instance is shared by the address and city fields. It keeps no
        // state and only reads the checkbox, so sharing it is harmless.
        paymentCtx.setupFields(new Control[] {
            shell.cardAddressText, shell.cardCityText
        }, new CardAddressValidator());
        paymentCtx.setupField(shell.cardStateText, new IFieldValidator[] {
            new CardAddressValidator(), new CardStateValidator()
        });
        paymentCtx.setupField(shell.cardZipCodeText, new IFieldValidator[] {
            new CardAddressValidator(), new CardZipCodeValidator()
        });
        // Both checking-account fields must be filled only while checking-account payment is
        // selected; the numeric check runs in either mode.
        paymentCtx.setupField(shell.checkingAccountNumberText, new IFieldValidator[] {
            new CheckingAccountValidator(), new NumericFieldValidator("Invalid account number.")
        });
        paymentCtx.setupField(shell.checkingAccountRoutingNumberText, new IFieldValidator[] {
            new CheckingAccountValidator(), new NumericFieldValidator("Invalid account routing number.")
        });

        SValidationUtil.setup(paymentCtx);
    }

    /**
     * Picks the group label from the child results. The first failing child from a validator other
     * than NonEmptyFieldValidator wins with its message and ERROR status, and the loop stops. A
     * failing non-empty check only blanks the label and lets later children still report. With no
     * failures the done message and SUCCESS status remain.
     */
    private void updateValidationFeedback(
        IFieldValidator.ValidationResult result, FeedbackLabel feedbackLabel, String doneMsg
    ) {
        // The button state is refreshed here because the caller has just updated the group's
        // validity flag.
        updateSignUpButton();
        String message = doneMsg;
        FeedbackLabel.FeedbackStatus status = FeedbackLabel.FeedbackStatus.SUCCESS;
        for (IFieldValidator.ValidationResult child : result.getChildren()) {
            if (!child.isOk()) {
                if (!(child.getValidator() instanceof NonEmptyFieldValidator)) {
                    message = child.getMessage();
                    status = FeedbackLabel.FeedbackStatus.ERROR;
                    break;
                } else {
                    // use blank message in case of empty fields, so the text doesn't flicker
                    message = "";
                    status = FeedbackLabel.FeedbackStatus.NONE;
                }
            }
        }
        feedbackLabel.setFeedback(status, message);
    }

    private void handleSignUpClicked() {
        // Reads every value on the UI thread before the background task starts, since the task
        // must not touch widgets.
        final OrderAddress contactAddress = shell.addressComposite.getAddress();

        final String userPassPhrase = shell.passPhraseText.getText();

        // generate actual random pass phrase
        final String generatedPassPhrase = RandomStringUtils.random(15, 0, 0, true, true, null, new SecureRandom());

        final EndiciaUserSignUpRequest.SecuritySettings securitySettings = new EndiciaUserSignUpRequest.SecuritySettings(
            generatedPassPhrase,
            shell.webPasswordText.getText(), shell.challengeQuestionCombo.getText(), shell.challengeAnswerText.getText()
        );

        final OrderAddress ccAddress;
        // With "same billing address" checked, the card address is the contact address object
        // itself, not a copy.
        if (!shell.sameBillingAddressCheckbox.getSelection()) {
            ccAddress = new OrderAddress();
            ccAddress.setAddress1(DBString.of(shell.cardAddressText.getText()));
            ccAddress.setCity(DBString.of(shell.cardCityText.getText()));
            ccAddress.setStateByAbbreviation(DBString.of(shell.cardStateText.getText()));
            ccAddress.setZip(DBString.of(shell.cardZipCodeText.getText()));
        } else {
            ccAddress = contactAddress;
        }

        EndiciaUserSignUpRequest.PaymentType paymentType = shell.useCheckingAccountPaymentRadioButton.getSelection()
            ? EndiciaUserSignUpRequest.PaymentType.CHECKING_ACCOUNT
            : EndiciaUserSignUpRequest.PaymentType.CREDIT_CARD;

        // The test checkbox may be absent (null), and then the request goes to the non-test
        // environment.
        final boolean isTestEnvironment = shell.isTestEnvironmentCheckbox != null && shell.isTestEnvironmentCheckbox.getSelection();

        final EndiciaUserSignUpRequest.PaymentSettings paymentSettings = new EndiciaUserSignUpRequest.PaymentSettings(
            shell.cardNumberText.getText(),
            EndiciaUserSignUpRequest.CreditCardType.values.getByDescription(DBString.of(shell.cardTypeCombo.getText())),
            shell.cardExpirationMonthCombo.getText(), shell.cardExpirationYearCombo.getText(), ccAddress, paymentType,
            shell.checkingAccountNumberText.getText(), shell.checkingAccountRoutingNumberText.getText(),
            freeBundleAccount ? EndiciaUserSignUpRequest.BillingType.TP : null
        );

        // A contract id is attached only for non-test sign-ups; the contract ids are later passed
        // to syncSignupToTrueKey.
        if (!isTestEnvironment) {
            paymentSettings.setContractId("CONTRACT_ID_PLACEHOLDER");
        }

        // call never throws for service failures: it stores either the service's return value or
        // an error text in the task's result field.
        final BackgroundTask sendSignUpRequestTask = new BackgroundTask("Sign Up for Endicia Account") {
            @Override
            public Object call() throws Exception {
                try {
                    result = EndiciaService.signUp(
                        contactAddress, securitySettings, paymentSettings, isTestEnvironment
                    );
                } catch (Exception e) {
                    // Any failure becomes a message string rather than propagating. The done
                    // method tells success from failure by the result's type, not by catching.
                    result = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                return result;
            }
        };

        sendSignUpRequestTask.done = new DoneMethod() {
            @Override
            public void done() {
                final Object result = sendSignUpRequestTask.getResult();
                // Success means the result is a non-empty DBString. An error text from call is a
                // plain String, so it fails this test and is later shown as the error message.
                final boolean success = result instanceof DBString && ((DBString) result).isNotEmpty();
                if (success) {
                    // Free-bundle accounts also record the bundle name and the contact address as
                    // JSON. A JSON building failure is rethrown unchecked, which skips storing the
                    // temporary settings and the sync below.
                    if (freeBundleAccount) {
                        try {
                            new TrueKeySync(
                                new TrueKeyService(),
                                KeyHandler.getInstance().getKey()
                            ).syncMetaService(
                                new JSONObject()
                                    .put("bundle", "Endicia")
                                    .put("endicia_signup_address", OrderAddress.toJSONObject(contactAddress))
                            );
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // store temporary settings for the newly created account
                    EndiciaShipModule.instance().storeTemporaryAccountSettings(
                        new EndiciaShipModule.EndiciaTempAccountSettings(result.toString(), generatedPassPhrase, userPassPhrase)
                    );

                    // syncing of signup information on selsavio side
                    syncSignupToTrueKey(contactAddress.getEmail(), paymentSettings.getContractIds());
                }

                // Widget updates are posted to the UI thread. The dialog may have been closed
                // while the request ran, so a null or disposed shell ends the callback.
                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (shell == null || shell.isDisposed()) return;

                        // Both buttons are re-enabled in either outcome; on failure the user can
                        // correct the fields and try again.
                        shell.okButton.setEnabled(true);
                        shell.cancelButton.setEnabled(true);
                        if (success) {
                            shell.showConfirmationNumber((DBString) result);
                            // After success the OK button's sign-up listener is replaced by one
                            // that closes the dialog.
                            for (Listener l : shell.okButton.getListeners(SWT.Selection)) {
                                shell.okButton.removeListener(SWT.Selection, l);
                            }
                            shell.okButton.addListener(SWT.Selection, new Listener() {
                                @Override
                                public void handleEvent(Event event) {
                                    close();
                                }
                            });
                        } else {
                            shell.generalFeedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, result.toString());
                        }
                    }
                });
            }
        };

        // The task is started first and the buttons are disabled afterwards in the same handler.
        // The re-enable in the done callback goes through SwtThread.asyncExec, not straight onto
        // these widgets.
        sendSignUpRequestTask.start();

        shell.okButton.setEnabled(false);
        shell.cancelButton.setEnabled(false);
        shell.generalFeedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Signing up...");
    }

    /**
     * Registers a service named after the email under the user's key. For example, contract ids
     * {"A", "B"} are sent as "A,B", and an empty array as an empty string. Public and static so
     * other callers can sync a sign-up without an open dialog.
     */
    public static void syncSignupToTrueKey(@NotNull DBString email, @NotNull String[] contractIds) {
        String serviceName = "signup-endicia-" + email.toString();
        new TrueKeySync(
            new TrueKeyService(),
            KeyHandler.getInstance().getKey()
        ).syncNewService(serviceName, new JSONObject().put(
            "contracts_ids", String.join(",", contractIds)
        ));
    }

    private void updateSignUpButton() {
        // Outside free-bundle mode the price checkbox doesn't count and is treated as selected.
        boolean priceCheckBoxSelected = freeBundleAccount ? shell.priceCheckBox.getSelection() : true;
        shell.okButton.setEnabled(
            contactAddressValid && securityValid && paymentValid
            && shell.iCertifyCheckbox.getSelection() && priceCheckBoxSelected
        );
    }

    @Override
    protected void destroyView() {
        // The shell is nulled after disposal so the sign-up callback and validators can detect a
        // closed dialog.
        shell.dispose();
        shell = null;
        setView(null);
    }

    /**
     * Shared by PasswordValidator and ChallengeAnswerValidator; both test it against the
     * lower-cased, trimmed value.
     */
    private final static String blockedWordsRegex = SUtility.containsAnyWordRegex(new String[] {
        "fuck", "bitch", "cunt", "dick", "pussy", "tits", "cock", "asshole", "sex"
    });

    /**
     * Checks run in order and the first failure is returned. Empty input passes here because
     * NON_EMPTY reports it separately. Then come the length range, the recommended minimum, the
     * weak-word patterns, equality with the other password, equality with a contact field (a
     * warning) and the character mix.
     */
    private static class PasswordValidator implements IFieldValidator<String> {
        private static final int MIN_LENGTH = 5;
        /**
         * Set per instance from the constructor; the callers use 64 for the pass phrase and 16 for
         * the web password.
         */
        private final int MAX_LENGTH;
        private static final int MIN_RECOMMENDED_LENGTH = 8;

        private static final String badPasswordsRegex = SUtility.containsAnyWordRegex(new String[] {
            "password", "123456", "12345678", "abc123", "qwerty", "monkey", "letmein", "dragon", "111111", "baseball",
            "iloveyou", "trustno1", "1234567", "sunshine", "master", "123123", "welcome", "shadow", "ashley",
            "football", "jesus", "michael", "ninja", "mustang", "password1",
            "selsavio", "readyshipper", "endicia", "postage", "shipping", "labels", "stamps", "$tamp$", "3nd1c1a", "tru3$h1p",
            "question", "answer", "passphrase", "phrase", "pass",
            "pa55word", "pa55w0rd", "pa$$word", "pa$$w0rd", "p455word", "p455w0rd", "p4$$word", "p4$$w0rd"
        });

        private static final Pattern passwordPatterns[] = new Pattern[] {
            Pattern.compile(".*[A-Z].*"), Pattern.compile(".*[a-z].*"), Pattern.compile(".*\\d.*\\d.*")
        };

        private final String fieldName;
        private final Text anotherPasswordField;
        private final Text[] notMatchFields;

        private PasswordValidator(int maxLength, String fieldName, Text anotherPasswordField, Text[] notMatchFields) {
            this.MAX_LENGTH = maxLength;
            this.fieldName = fieldName;
            this.anotherPasswordField = anotherPasswordField;
            this.notMatchFields = notMatchFields;
        }

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if (valueToValidate == null || valueToValidate.isEmpty()) {
                return IS_VALID;
            } else if (valueToValidate.length() < MIN_LENGTH || valueToValidate.length() > MAX_LENGTH) {
                return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                    String.format("%s length should be from %d to %d characters.", fieldName, MIN_LENGTH, MAX_LENGTH));
            } else if (valueToValidate.length() < MIN_RECOMMENDED_LENGTH) {
                return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                    String.format("Recommended length for %s is %d characters.", fieldName, MIN_RECOMMENDED_LENGTH));
            } else {
                String loweredAndTrimmed = valueToValidate.toLowerCase().trim();
                if (loweredAndTrimmed.matches(badPasswordsRegex) ||
                    loweredAndTrimmed.matches(blockedWordsRegex)
                ) {
                    return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                        String.format("%s is too weak. Choose a stronger one.", fieldName));
                } else if (valueToValidate.equalsIgnoreCase(anotherPasswordField.getText())) {
                    return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                        "Pass phrase and web password should not match.");
                } else {
                    for (Text t : notMatchFields) {
                        // A match with a contact field returns a WARNING at once, so the
                        // character-mix check below is not reached for that value.
                        if (valueToValidate.equalsIgnoreCase(t.getText())) {
                            return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.WARNING,
                                String.format("%s should not match your name, company, address, phone or email.", fieldName));
                        }
                    }
                }
                if (!isLegalPassword(valueToValidate)) {
                    return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                        String.format("%s should contain 2 numbers, 1 uppercase and 1 lowercase letter.", fieldName));
                }
                return IS_VALID;
            }
        }

        /**
         * Needs at least one uppercase letter, one lowercase letter and two digits anywhere in the
         * value. For example, "Abcdefg12" passes, while "Abcdefgh1" fails because it has only one
         * digit.
         */
        public static boolean isLegalPassword(String pass) {
            for (Pattern p : passwordPatterns) {
                if (!p.matcher(pass).matches()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Empty answers pass here and are left to NON_EMPTY. Answers shorter than 5 characters fail,
     * and so do answers whose lower-cased, trimmed form matches the obvious-answer or blocked-word
     * patterns.
     */
    private static class ChallengeAnswerValidator implements IFieldValidator<String> {
        private static final String badAnswersRegex = SUtility.containsAnyWordRegex(new String[] {
            "answer", "answers",
            "selsavio", "readyshipper", "endicia", "postage", "shipping", "labels", "stamps", "$tamp$", "3nd1c1a", "tru3$h1p",
            "question", "passphrase", "password"
        });

        private static final int MIN_LENGTH = 5;

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if (valueToValidate == null || valueToValidate.isEmpty()) {
                return IS_VALID;
            } else if (valueToValidate.length() < MIN_LENGTH) {
                return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                    String.format("The answer to the security question should be at least %d characters.", MIN_LENGTH));
            } else {
                String loweredTrimmed = valueToValidate.toLowerCase().trim();
                if (loweredTrimmed.matches(badAnswersRegex) ||
                    loweredTrimmed.matches(blockedWordsRegex)
                ) {
                    return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                        "This answer is too obvious.");
                }
                return IS_VALID;
            }
        }
    }

    /**
     * Requires the card address fields only while "same billing address" is unchecked. The
     * disposal checks make it return valid instead of failing when validation runs during
     * teardown.
     */
    private class CardAddressValidator implements IFieldValidator<String> {

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if (shouldApply() && (valueToValidate == null || valueToValidate.isEmpty()))
                return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                    "Credit Card Address, City, State and ZIP Code should be filled in.");
            else
                return IS_VALID;
        }

        private boolean shouldApply() {
            return !shell.isDisposed() && !shell.sameBillingAddressCheckbox.isDisposed() &&
                !shell.sameBillingAddressCheckbox.getSelection();
        }
    }

    /**
     * The US state check applies only when a separate card address is in use; otherwise any value,
     * including empty, is accepted.
     */
    private class CardStateValidator extends USStateValidator {

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            return shouldApply() ? super.validate(valueToValidate) : IS_VALID;
        }

        private boolean shouldApply() {
            return !shell.isDisposed() && !shell.sameBillingAddressCheckbox.isDisposed() &&
                !shell.sameBillingAddressCheckbox.getSelection();
        }
    }

    /**
     * The US postal code check likewise applies only when a separate card address is in use.
     */
    private class CardZipCodeValidator extends USPostalCodeValidator {

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            return shouldApply() ? super.validate(valueToValidate) : IS_VALID;
        }

        private boolean shouldApply() {
            return !shell.isDisposed() && !shell.sameBillingAddressCheckbox.isDisposed() &&
                !shell.sameBillingAddressCheckbox.getSelection();
        }
    }

    /**
     * Requires a value only while checking-account payment is selected, and accepts anything once
     * the radio button is disposed.
     */
    private class CheckingAccountValidator implements IFieldValidator<String> {

        @Override
        public IFieldValidator.ValidationResult validate(String valueToValidate) {
            if (shouldApply() && (valueToValidate == null || valueToValidate.isEmpty()))
                return new IFieldValidator.ValidationResult(this, IFieldValidator.ValidationResultStatus.ERROR,
                    "Checking Account number and Routing number should be filled in.");
            else
                return IS_VALID;
        }

        private boolean shouldApply() {
            return !shell.isDisposed() && !shell.useCheckingAccountPaymentRadioButton.isDisposed() &&
                shell.useCheckingAccountPaymentRadioButton.getSelection();
        }
    }
}
