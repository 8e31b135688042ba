/*
 * Drives the Endicia account creation dialog: it picks the view style, wires the sign-up and
 * forgot-pass-phrase links, and checks the entered credentials in a background task before handing
 * off to the inherited create flow. handleCreate builds a trial account off the UI thread and asks
 * the web service for its status. If the entered pass phrase matches one kept in temporary
 * settings from an earlier sign-up, it swaps the generated pass phrase for the user's and checks
 * again. The done callback returns to the SWT thread and either calls the base handleCreate or
 * shows the error. finishWithAccount records the opt-in choice, and closeDialog reads it after the
 * base close.
 */
package com.selsavio.endicia;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.endicia.EndiciaAccountStatus;
import com.selsavio.cordage.endicia.EndiciaException;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.NoAccount;
import com.selsavio.cordage.registration.truekey.Service;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;
import com.selsavio.registration.accounts.UsernamePasswordView;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class EndiciaAccountCreateController extends AccountCreateController<EndiciaAccount, EndiciaAccountCreateView> {

    private static Logger log = Logger.getLogger(EndiciaAccountCreateController.class);

    /**
     * Holds the one status check in flight; handleCreate cancels and replaces any earlier task,
     * and the done callback reads its result through this field.
     */
    @Nullable private BackgroundTask getAccountStatusTask;
    /**
     * Set in finishWithAccount when the opt-in box is checked and read in closeDialog; nothing in
     * this class resets it to false.
     */
    private boolean shouldSignUpForExpress1;

    public EndiciaAccountCreateController(final AccountType accountType) {
        super(accountType);
    }

    /**
     * Without SHOW_PROMO_CONTENT the view keeps its base contents, without the opt-in group.
     */
    @Override protected EndiciaAccountCreateView createAccountCreateView(final Composite parent) {
        // SHOW_PROMO_CONTENT shows the Express 1 opt-in; it is dropped when an Endicia account is already active
        int style = AccountCreateView.SHOW_CREDENTIALS | AccountCreateView.SHOW_PROMO_CONTENT;
        // Looks up the shipping module registered under the "Endicia" name. Only an active account
        // of type EndiciaAccount removes the promo content, so a missing module, no active account
        // or another account type keeps it.
        ShippingModule shipModule = ShipHandler.getPrimaryShippingModuleFor(DBString.of("Endicia"));
        if (shipModule != null && shipModule.getActiveAccount() != null &&
            shipModule.getActiveAccount() instanceof EndiciaAccount) {
                style = AccountCreateView.SHOW_CREDENTIALS;
        }
        return new EndiciaAccountCreateView(parent, SWT.NONE, style);
    }

    @Override protected void fillInData() {
        super.fillInData();
        //Check the Express 1 opt-in box by default when it is shown
        if (view.useExpress1ForPriorityMail != null) {
            view.useExpress1ForPriorityMail.setSelection(true);
        }
    }

    @Override protected void wireEvents() {
        super.wireEvents();
        view.getSignUpLink().addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                handleSignUp();
            }
        });
        view.getForgotPassPhraseLink().addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                handleForgotPassPhrase();
            }
        });
    }

    @Override protected void handleCreate() {
        // Cancels any earlier check so that only the latest credentials drive a result.
        if (getAccountStatusTask != null) {
            getAccountStatusTask.cancel();
            getAccountStatusTask = null;
        }
        // Widget text is read here on the UI thread and captured in finals, because SWT widgets
        // cannot be accessed from the background task.
        final String accountNumber = view.getCredentialsView().getUsername().getText();
        final String passPhrase = view.getCredentialsView().getPassword().getText();
        final boolean isTestEnvironment = isTestEnvironment();
        final EndiciaShipModule module = EndiciaShipModule.instance();
        // May be null when no sign-up left temporary settings behind; the repair branch below
        // checks for that.
        final EndiciaShipModule.EndiciaTempAccountSettings tempAccountSettings = module.getTemporaryAccountSettings();
        getAccountStatusTask = new BackgroundTask("Verify Endicia Account") {
            @Override public Object call() throws Exception {
                // A short-lived account object used only for the status request; it is not stored.
                EndiciaAccount tryAccount = new EndiciaAccount(module);
                tryAccount.setUsername(accountNumber);
                tryAccount.setPassword(passPhrase);
                tryAccount.setTestEnvironment(isTestEnvironment);

                EndiciaAccountStatus status = new EndiciaService(tryAccount).getAccountStatus();

                //If there was an error and this account was signed up through us, let's try to fix it
                if (!status.isOk() && tempAccountSettings != null && passPhrase.equals(tempAccountSettings.userPassPhrase)) {
                    try {
                        // Replaces the generated pass phrase with the one the user typed, so the
                        // account accepts the user's pass phrase afterwards.
                        EndiciaService.changePassPhrase(accountNumber, tempAccountSettings.generatedPassPhrase,
                                                        tempAccountSettings.userPassPhrase, isTestEnvironment);
                    } catch (EndiciaException e) {
                        log.error(e.getMessage(), e);
                        // A failed change becomes a status with no code, which the done callback
                        // parses as 0 and shows only in the feedback label, not in a dialog.
                        return new EndiciaAccountStatus(null, e.getMessage(), null);
                    }
                    // The temporary settings are cleared only after a successful change, so a
                    // failed change is tried again on the next create.
                    module.storeTemporaryAccountSettings(null);

                    //The pass phrase was successfully changed, so retry the status check
                    tryAccount = new EndiciaAccount(module);
                    tryAccount.setUsername(accountNumber);
                    tryAccount.setPassword(passPhrase);
                    tryAccount.setTestEnvironment(isTestEnvironment);
                    status = new EndiciaService(tryAccount).getAccountStatus();
                }
                return status;
            }
        };
        getAccountStatusTask.done = new DoneMethod() {
            @Override public void done() {
                // The task finishes off the UI thread, so syncExec moves the result handling onto
                // the SWT thread.
                SwtThread.syncExec(new Runnable() {
                    @Override public void run() {
                        // The dialog may have been closed while the request ran, and in that case
                        // the result is dropped.
                        if (view == null || view.isDisposed()) {
                            return;
                        }
                        // Every return path of call yields an EndiciaAccountStatus, so this cast
                        // holds.
                        EndiciaAccountStatus result = (EndiciaAccountStatus) getAccountStatusTask.getResult();
                        if (result.isOk()) {
                            EndiciaAccountCreateController.super.handleCreate();
                        } else {
                            // A missing code parses as 0. For example, "2015" gives 2015, which
                            // falls within 2010 to 2020, so a dialog also appears, while "2021"
                            // shows only the feedback label.
                            int code = Integer.parseInt(result.code == null ? "0" : result.code);
                            setFeedback(FeedbackLabel.FeedbackStatus.ERROR, result.errorMessage);
                            // Error codes 2010 through 2020 are also shown in a dialog.
                            if (code > 2009 && code < 2021) {
                                SStandardDialog.displayErrorDialog(result.errorMessage, true);
                            }
                            // Buttons are re-enabled only on failure, so the user can correct the
                            // entries and submit again.
                            enableButtons(true);
                        }
                    }
                });
            }
        };

        getAccountStatusTask.start();
        // Buttons stay disabled while the check runs and are enabled again only by the failure
        // branch of the done callback.
        enableButtons(false);
        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Verifying account...");
    }


    @Override protected void finishWithAccount(final EndiciaAccount newAccount) {
        //Check to see if they selected to sign up for Express 1
        if(view.useExpress1ForPriorityMail != null && view.useExpress1ForPriorityMail.getSelection()) {
            shouldSignUpForExpress1 = true;
        }
        super.finishWithAccount(newAccount);
    }

    @Override protected void closeDialog() {
        super.closeDialog();
        // Runs after the base close. The Express 1 create dialog opens only if the user opted in
        // and that module exists with no real account, meaning none or a NoAccount.
        ShippingModule shipModule = ShipHandler.getPrimaryShippingModuleFor(DBString.of("Express 1"));
        if (shouldSignUpForExpress1 && shipModule != null && (shipModule.getActiveAccount() == null || shipModule.getActiveAccount() instanceof NoAccount)) {
            final Map<String, Object> viewWorkflowParams = new HashMap<String, Object>();
            viewWorkflowParams.put("isEndicia", Boolean.TRUE);
            AccountTypeViewController.openCreateAccountDialog(shipModule.getAccountType(), MainFrame.getShell(), viewWorkflowParams);
        }
    }

    private void handleSignUp() {
        // Stays false when bundle sign-up is not offered, so the regular sign-up shell opens
        // directly.
        boolean freeBundleAccount = false;
        if (canSignUpForBundle()) {
            SelectAccountTypeDialog dlg = new SelectAccountTypeDialog(view.getShell());
            dlg.openAndWaitUntilClosed();
            // UNSET means the dialog closed without either button being pressed, which cancels the
            // sign-up.
            if (!dlg.freeBundleAccountSelected.isSet()) {
                return;
            }
            freeBundleAccount = dlg.freeBundleAccountSelected.isTrue();
        }
        EndiciaSignUpShellController signUpController = new EndiciaSignUpShellController(freeBundleAccount);
        signUpController.setVisible(true);
    }

    private void handleForgotPassPhrase() {
        if(view == null || view.isDisposed()) { return; }
        UsernamePasswordView credentialsView = view.getCredentialsView();
        if(credentialsView == null || credentialsView.isDisposed()) { return; }
        String accountNumber = credentialsView.getUsername().getText();
        if(accountNumber.isEmpty()) {
            SStandardDialog.displayErrorDialog("You must enter your account number before you can reset your pass phrase!", true);
            return;
        }
        EndiciaShipModule module = EndiciaShipModule.instance();
        ((EndiciaShippingModuleUI)module.getShippingModuleUIProvider()).showResetPassPhraseDialog(accountNumber,
                    isTestEnvironment(), credentialsView.getPassword());
    }

    /**
     * Looks for the first license service named "meta" and allows bundle sign-up only if its
     * "bundle" setting is empty; with no such service, bundle sign-up is allowed.
     */
    private static boolean canSignUpForBundle() {
        Collection<Service> services = KeyHandler.getInstance().getServices();
        for (Service service : services) {
            if ("meta".equals(service.name)) {
                return service.settings.optString("bundle").isEmpty();
            }
        }
        return true;
    }

    /**
     * Offers a choice between a regular account and a free bundled account; handleSignUp reads
     * freeBundleAccountSelected after openAndWaitUntilClosed returns.
     */
    public class SelectAccountTypeDialog extends SwtIconComponentButtonsDialog {

        /**
         * Has three states: UNSET until a button is pressed, then FALSE for a regular account or
         * TRUE for a free one.
         */
        private DBBoolean freeBundleAccountSelected = DBBoolean.UNSET;

        public SelectAccountTypeDialog(Shell parentShell) {
            super("Sign up for Endicia account", Icons.endiciaMediumIcon, "Your ReadyShipper subscription includes a free Endicia account. Sign up for your complimentary account now?", parentShell, SWT.TOP);
        }

        @Override
        protected void initButtons(Composite buttonComp) {
            Button regularAccountButton = new Button(buttonComp, SWT.PUSH);
            regularAccountButton.setText("Regular Account");
            RowData regData = new RowData();
            regData.width = 120;
            regularAccountButton.setLayoutData(regData);
            regularAccountButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    freeBundleAccountSelected = DBBoolean.FALSE;
                    setVisible(false);
                }
            });
            Button freeAccountButton = new Button(buttonComp, SWT.PUSH);
            freeAccountButton.setText("Free Account");
            RowData freeData = new RowData();
            freeData.width = 120;
            freeAccountButton.setLayoutData(freeData);
            freeAccountButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    freeBundleAccountSelected = DBBoolean.TRUE;
                    setVisible(false);
                }
            });
            // Making Free Account the default button means that pressing Enter picks the bundled
            // account.
            getShell().setDefaultButton(freeAccountButton);
        }
    }
}
