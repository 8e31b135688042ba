/*
 * Collects Stamps.com credentials in an account-creation view and checks them with a background
 * meter-number lookup before the base controller creates the account. After this dialog closes, it
 * can open a second account-creation dialog for the Express 1 module. createAccountCreateView
 * decides whether the opt-in checkbox exists, and fillInData pre-checks it. finishWithAccount
 * records its state in shouldSignUpForExpress1, which closeDialog reads. The promo link opens a
 * sign-up shell, first asking for a promo tier through an inner dialog when canSignUpForBundle
 * allows it.
 */
package com.selsavio.stamps.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.NoAccount;
import com.selsavio.cordage.registration.truekey.Service;
import com.selsavio.cordage.stamps.RetrieveMeterNumberTask;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.stamps.ws.StampsSignUpOptions;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountTypeViewController;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/**
 * The view type parameter lets the inherited view field expose the Stamps-specific widgets
 * promoDescription and useExpress1ForPriorityMail without casts.
 */
public class StampsAccountCreateController extends AccountCreateController<StampsAccount, StampsAccountCreateView> {
    /**
     * Holds the most recent verification task; the done callback reads its result through this
     * field rather than through a local variable.
     */
    @Nullable
    private BackgroundTask retrieveMeterNumberBt;
    /**
     * Only ever set to true, in finishWithAccount, and read in closeDialog, so it carries the
     * checkbox choice past the point where the base class finishes with the account.
     */
    private boolean shouldSignUpForExpress1;

    public StampsAccountCreateController(AccountType accountType) {
        super(accountType);
    }

    @Override
    protected StampsAccountCreateView createAccountCreateView(Composite parent) {
        // the Express 1 opt-in (SHOW_PROMO_CONTENT) is only shown when there is no active Stamps.com account
        int style = AccountCreateView.SHOW_CREDENTIALS | AccountCreateView.SHOW_PROMO_CONTENT;
        ShippingModule shipModule = ShipHandler.getPrimaryShippingModuleFor(DBString.of("Stamps.com"));
        if (shipModule != null && shipModule.getActiveAccount() != null && shipModule.getActiveAccount() instanceof StampsAccount) {
            // Dropping SHOW_PROMO_CONTENT leaves useExpress1ForPriorityMail null in the view,
            // which fillInData and finishWithAccount both test for.
            style = AccountCreateView.SHOW_CREDENTIALS;
        }
        return new StampsAccountCreateView(parent, SWT.NONE, style);
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();
        // promoDescription is a Link, so this selection event fires when the anchor text is
        // clicked.
        view.promoDescription.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handlePromoLink();
            }
        });
    }

    @Override
    protected void fillInData() {
        super.fillInData();
        // The Link widget renders only the words inside the anchor tag as the clickable part.
        view.promoDescription.setText(getPromoDescriptionString());

        // The checkbox exists only when the view was built with SHOW_PROMO_CONTENT, so it can be null
        // here.
        if (view.useExpress1ForPriorityMail != null) {
            view.useExpress1ForPriorityMail.setSelection(true);
        }
    }

    @Override
    protected void handleCreate() {
        // Cancelling any earlier task before starting a new one keeps a second Create press from
        // leaving two verifications running.
        if (retrieveMeterNumberBt != null) {
            retrieveMeterNumberBt.cancel();
            retrieveMeterNumberBt = null;
        }
        retrieveMeterNumberBt = createRetrieveMeterNumberTask();

        // The callback does its widget work inside SwtThread.syncExec and first checks the view,
        // since the dialog may have been closed while the task ran.
        retrieveMeterNumberBt.done = new DoneMethod() {
            public void done() {
                SwtThread.syncExec(new Runnable() {
                    public void run() {
                        if (view == null || view.isDisposed()) {
                            return;
                        }
                        // A failed verification arrives as an Exception object in the result
                        // rather than as a thrown exception; any other result counts as success.
                        Object result = retrieveMeterNumberBt.getResult();
                        if (result instanceof Exception) {
                            setFeedback(FeedbackLabel.FeedbackStatus.ERROR, ((Exception) result).getMessage());
                            enableButtons(true);
                        } else {
                            // A qualified super call is needed because inside the anonymous
                            // Runnable a plain super would refer to Object, not to the base
                            // controller.
                            StampsAccountCreateController.super.handleCreate();
                        }
                    }
                });
            }
        };
        retrieveMeterNumberBt.start();
        // Buttons are disabled right after the task starts; in the callback only the error path
        // re-enables them.
        enableButtons(false);
        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Verifying account...");
    }

    @Override
    protected void finishWithAccount(StampsAccount newAccount) {
        // The checkbox is null when the view was built without promo content, and the flag then
        // stays false.
        if (view.useExpress1ForPriorityMail != null && view.useExpress1ForPriorityMail.getSelection()) {
            shouldSignUpForExpress1 = true;
        }
        super.finishWithAccount(newAccount);
    }

    @Override
    protected void closeDialog() {
        // The base close runs first, so any follow-up dialog opens only after this one is closed.
        super.closeDialog();

        // hack to see if express 1 account is created
        ShippingModule shipModule = ShipHandler.getPrimaryShippingModuleFor(DBString.of("Express 1"));
        // The follow-up opens only if the user opted in, the module exists, and its active account
        // is null or a NoAccount.
        if (shouldSignUpForExpress1 && shipModule != null && (shipModule.getActiveAccount() == null || shipModule.getActiveAccount() instanceof NoAccount)) {
            // open sign up account for express 1
            Map<String, Object> viewWorkflowParams = new HashMap<String, Object>();
            viewWorkflowParams.put("isStamps", true);
            AccountTypeViewController.openCreateAccountDialog(shipModule.getAccountType(), MainFrame.getShell(), viewWorkflowParams);
        }
    }

    protected void handlePromoLink() {
        // REGULAR_ACCOUNT is the default when the bundle choice is not offered.
        StampsSignUpOptions.StampsPromoCode promoCode = StampsSignUpOptions.StampsPromoCode.REGULAR_ACCOUNT;
        if (canSignUpForBundle()) {
            SelectAccountTypeDialog dlg = new SelectAccountTypeDialog(view.getShell());
            // Blocks until a button hides the dialog or it is closed; a close without a button
            // press leaves promoCode null.
            dlg.openAndWaitUntilClosed();
            promoCode = dlg.promoCode;
            if (promoCode == null) { // cancel
                return;
            }
        }

        // The cast requires the account type's shipping module to be a StampsShipModule.
        StampsSignUpShellController signUpShellController =
            new StampsSignUpShellController((StampsShipModule) accountType.getShippingModule(), promoCode);
        signUpShellController.setVisible(true);
    }

    protected String getPromoDescriptionString() {
        return "<A>Sign Up for Stamps.com Account</A>";
    }

    /**
     * Protected factory so a subclass can supply a different verification task; it snapshots the
     * current credential fields into a fresh account.
     */
    protected RetrieveMeterNumberTask createRetrieveMeterNumberTask() {
        return new RetrieveMeterNumberTask(getAccountFromView());
    }

    public StampsAccount getAccountFromView() {
        // Each call builds a new StampsAccount from the username and password fields plus the
        // test-environment setting.
        StampsAccount account = new StampsAccount((StampsShipModule) accountType.getShippingModule());
        account.setUsername(view.getCredentialsView().getUsername().getText());
        account.setPassword(view.getCredentialsView().getPassword().getText());
        account.setTestEnvironment(isTestEnvironment());

        return account;
    }

    /**
     * Returns false only when a service named "meta" has a non-empty "bundle" setting. No "meta"
     * service, or an empty value, returns true. Only the first "meta" service found is checked.
     */
    private static boolean canSignUpForBundle() {
        Collection<Service> services = KeyHandler.getInstance().getServices();
        for (Service service: services) {
            if ("meta".equals(service.name)) {
                return service.settings.optString("bundle").isEmpty();
            }
        }
        return true;
    }

    /**
     * Stores the picked promo tier in promoCode and hides itself; handlePromoLink reads promoCode
     * after openAndWaitUntilClosed returns.
     */
    public class SelectAccountTypeDialog extends SwtIconComponentButtonsDialog {
        private final int buttonsWidth = 120;
        private StampsSignUpOptions.StampsPromoCode promoCode = null;

        public SelectAccountTypeDialog(Shell parentShell) {
            super("Sign up for Stamps.com account", Icons.stampsMediumIcon,
                    "Your ReadyShipper subscription includes a free Stamps.com account. Sign up for your complimentary account now?",
                    parentShell, 128);
        }

        @Override
        protected void initButtons(Composite buttonComp) {

            createButton(buttonComp, "Regular Account", StampsSignUpOptions.StampsPromoCode.REGULAR_ACCOUNT);
            Button freeAccount = createButton(buttonComp, "Free Account", StampsSignUpOptions.StampsPromoCode.FREE_BUNDLE_ACCOUNT);
            // The trailing true sets RowData.exclude, so RowLayout skips this button when sizing
            // and positioning.
            createButton(buttonComp, "Premium Account", StampsSignUpOptions.StampsPromoCode.PREMIUM_BUNDLE_ACCOUNT, true);

            // Free Account is the default button, so pressing Enter chooses it.
            getShell().setDefaultButton(freeAccount);
        }

        /**
         * The varargs exclude acts as an optional flag: with no argument or a leading false the
         * button stays in the layout, and only a leading true excludes it.
         */
        private Button createButton(Composite buttonComp, String text, final StampsSignUpOptions.StampsPromoCode value, boolean ... exclude) {
            Button button = new Button(buttonComp, SWT.PUSH);
            button.setText(text);

            RowData premiumData = new RowData();
            premiumData.width = buttonsWidth;
            premiumData.exclude = exclude.length > 0 && exclude[0];
            button.setLayoutData(premiumData);
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Storing the value before hiding lets openAndWaitUntilClosed return with the
                    // choice already set.
                    promoCode = value;
                    setVisible(false);
                }
            });
            return button;
        }
    }
}
