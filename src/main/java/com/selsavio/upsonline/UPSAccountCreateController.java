/*
 * Runs the account-creation screen for UPS accounts by feeding the base controller's view into a
 * UPSAccountCreationWorkflow that runs as a background task. The address is prefilled from the
 * active ship origin. Create is enabled only while the account number, a valid address and a title
 * are all present. When a run returns license text without a license number, the user is shown
 * AcceptLicenseDialog, and accepting reruns the same workflow. Once the workflow holds a created
 * account, the base class's handleCreate completes creation through createNewAccount.
 */
package com.selsavio.upsonline;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.registration.accounts.AccountAddress;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.upsonline.UPSAccount;
import com.selsavio.cordage.upsonline.UPSAccountCreationWorkflow;
import com.selsavio.cordage.upsonline.UPSException;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountWithAddressCreateView;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtAddress;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class UPSAccountCreateController extends AccountCreateController
        <UPSAccount, AccountWithAddressCreateView> {

    /**
     * One workflow per controller, reused across runs; its fields carry input and results from a
     * first run into the rerun after the license is accepted.
     */
    @NotNull
    private final UPSAccountCreationWorkflow accountCreation;

    /**
     * True only for the rerun after the user accepts the license, so that run's finish does not
     * show the dialog a second time. Each new Create click resets it.
     */
    private boolean licenseRequestRunning = false;

    public UPSAccountCreateController(AccountType accountType) {
        super(accountType);
        // The type's shipping module must be a UPSOnlineShipModule for this cast to succeed.
        this.accountCreation = new UPSAccountCreationWorkflow(
                (UPSOnlineShipModule)accountType.getShippingModule());
    }

    @Override
    protected AccountWithAddressCreateView createAccountCreateView(Composite parent) {
        // Passes the flag that hides the test-environment option. The residential choice is hidden
        // and the required/optional hints stay visible. saveDataFromView later casts the view's
        // address to UPSAccountAddress.
        return new UPSAccountCreateView(parent, SWT.NONE, AccountCreateView.HIDE_TESTENVIRONMENT) {
            @Override
            protected SwtAddress.Options getAddressOptions() {
                SwtAddress.Options addressOpts = new SwtAddress.Options();
                addressOpts.hideResidential = true;
                addressOpts.hideRequiredAndOptionalHints = false;
                return addressOpts;
            }

            @Override
            protected AccountAddress getAccountAddress() {
                return new UPSAccount.UPSAccountAddress();
            }
        };
    }

    @Override
    protected void fillInData() {
        super.fillInData();

        OriginDefinition shipFrom = Preferences.getInstance().getActiveShipOrigin();

        // With no active ship origin, the address keeps whatever super.fillInData set.
        if (shipFrom != null) {
            view.address.setAddress(new UPSAccount.UPSAccountAddress(
                    shipFrom.getAddress()));
        }
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();

        // Every edit to the account number or the address re-runs the enable check for Create.
        view.accountNumber.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                inputChanged();
            }
        });
        view.address.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event event) {
                inputChanged();
            }
        });

        // The workflow fires this property change from its own task, so the label update is posted
        // to the UI thread. getWorkTask is read when the runnable runs, so it shows the latest
        // step.
        accountCreation.addPropertyChangeListener("workTask", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS,
                                accountCreation.getWorkTask());
                    }
                });
            }
        });

        ((UPSAccountCreateView)view).getNeedsAIA().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Checked adds the invoice fields and unchecked removes them. Either way, the
                // shell is resized to the height its contents need at a fixed width of 480.
                // SWT.DEFAULT is -1, which asks for the computed height. layout(true) then
                // repositions the changed children.
                if (((UPSAccountCreateView)view).getNeedsAIA().getSelection()) {
                    SwtThread.syncExec(new Runnable() {
                        @Override
                        public void run() {
                            UPSAccountCreateView upsView = (UPSAccountCreateView) view;
                            upsView.addAIAFields();
                            upsView.getShell().setSize(upsView.getShell().computeSize(480, -1));

                            upsView.getShell().layout(true);
                        }
                    });
                }
                else {
                    SwtThread.syncExec(new Runnable() {
                        @Override
                        public void run() {
                            UPSAccountCreateView upsView = (UPSAccountCreateView) view;
                            upsView.removeAIAFields();
                            upsView.getShell().setSize(upsView.getShell().computeSize(480, -1));

                            upsView.getShell().layout(true);
                        }
                    });
                }
            }
        });
    }

    private void inputChanged() {
        // The null check on the title field must come before getText. For example, text in every
        // field but an empty title leaves Create disabled.
        view.getCreateButton().setEnabled(!view.accountNumber.getText().isEmpty() &&
                view.address.isValidAddress() && view.address.getTitleField() != null &&
                !view.address.getTitleField().getText().isEmpty());
    }

    @Override
    protected void handleCreate() {
        // Overrides the base action: super.handleCreate runs only later, once the workflow yields
        // an account.
        saveDataFromView();

        // Reset so that a new attempt returning license text shows the dialog again.
        licenseRequestRunning = false;
        runAccountCreationWorkflow();
    }

    private void saveDataFromView() {
        // Each field is copied into the workflow's own address object rather than replacing it.
        UPSAccount.UPSAccountAddress accountAddress = (UPSAccount.UPSAccountAddress)view.address.getAddress();
        accountCreation.address.setCompany(accountAddress.getCompany());
        accountCreation.address.setCompanyUrl(accountAddress.getCompanyUrl());
        accountCreation.address.setNameFirst(accountAddress.getNameFirst());
        accountCreation.address.setNameLast(accountAddress.getNameLast());
        accountCreation.address.setAddress1(accountAddress.getAddress1());
        accountCreation.address.setAddressApt(accountAddress.getAddressApt());
        accountCreation.address.setCity(accountAddress.getCity());
        accountCreation.address.setState(accountAddress.getState());
        accountCreation.address.setZip(accountAddress.getZip());
        accountCreation.address.setCountryString(accountAddress.getCountryString());
        accountCreation.address.setPhone(accountAddress.getPhone());
        accountCreation.address.setEmail(accountAddress.getEmail());
        accountCreation.address.setTitle(accountAddress.getTitle());

        accountCreation.accountNumber = view.accountNumber.getText();

        UPSAccountCreateView upsCreateView = (UPSAccountCreateView)view;
        // Invoice data is sent only when the checkbox is set. Otherwise it is set to null, so data
        // left from an earlier run is not reused.
        if (upsCreateView.getNeedsAIA().getSelection()) {
            accountCreation.invoiceData = new UPSAccount.InvoiceData(
                    upsCreateView.getInvoiceNumberField().getText(),
                    upsCreateView.getDateField().getText(),
                    upsCreateView.getAmountField().getText(),
                    upsCreateView.getControlID().getText()
            );
        }
        else {
            accountCreation.invoiceData = null;
        }

        accountCreation.isTestEnvironment = isTestEnvironment();
    }

    private void runAccountCreationWorkflow() {
        // Turned back on in handleAccountCreationTaskFinished after every completed run.
        enableButtons(false);

        BackgroundTask accountCreationTask = accountCreation.asBackgroundTask();
        accountCreationTask.setExceptionHandler(new ExceptionHandler() {
            @Override
            public void handleException(final Throwable exception) {

                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        String message;
                        // UPSException supplies a readable message for the user, and any other
                        // exception shows its plain message.
                        if (exception instanceof UPSException) {
                            message = ((UPSException)exception).getReadableMessage();
                        } else {
                            message = exception.getMessage();
                        }

                        setFeedback(FeedbackLabel.FeedbackStatus.ERROR, message);
                    }
                });

            }
        });
        accountCreationTask.done = new DoneMethod() {
            @Override
            public void done() {
                handleAccountCreationTaskFinished();
            }
        };

        accountCreationTask.start();
    }

    /**
     * Runs after every workflow run and takes three independent steps. Example: a first run
     * returns license text with no license number while the flag is false, so the dialog is
     * queued. After Accept, the flag is true and the workflow reruns; that rerun never shows the
     * dialog, even if the license number stays null. A created account triggers the base
     * completion.
     */
    private void handleAccountCreationTaskFinished() {
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                // Queued before the license runnable, so the buttons are on while the modal dialog
                // shows, and a rerun disables them again.
                enableButtons(true);
            }
        });

        if (accountCreation.licenseAgreementText != null
                && accountCreation.licenseNumber == null
                && !licenseRequestRunning) {

            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The view may be disposed by the time this queued block runs.
                    if (view == null || view.isDisposed())
                        return;

                    setFeedback(FeedbackLabel.FeedbackStatus.NONE,
                            "Reviewing License...");

                    // open blocks here in its own event loop until the dialog closes, then returns
                    // the user's choice.
                    boolean accepted = new AcceptLicenseDialog(
                            view.getShell(), accountCreation.licenseAgreementText).open(view.getShell());

                    if (accepted) {
                        licenseRequestRunning = true;
                        runAccountCreationWorkflow();
                    } else {
                        setFeedback(FeedbackLabel.FeedbackStatus.NONE,
                                "You must accept the license.");
                        // Cleared so the dialog condition stays false unless a later run sets the
                        // text again.
                        accountCreation.licenseAgreementText = null;
                    }
                }
            });

        }

        if (accountCreation.createdAccount != null) {
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The qualified super call reaches the base class's handleCreate; calling this
                    // class's override would restart the workflow instead.
                    UPSAccountCreateController.super.handleCreate();
                }
            });
        }
    }

    @Override
    protected UPSAccount createNewAccount() {
        // Null until a workflow run has produced an account.
        return accountCreation.createdAccount;
    }
}
