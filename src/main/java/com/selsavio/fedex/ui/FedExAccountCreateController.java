/*
 * Drives the form for adding a new FedEx account, prefilling the address from the active ship
 * origin. Create is enabled only while an account number is typed and the address is valid.
 * Pressing Create copies the form into one shared RegisterFedExAccountTask, then runs it as a
 * background task with buttons disabled. Progress and errors flow back through
 * SwtThread.asyncExec, because SWT widgets must be touched on the UI thread. Only when the task
 * finishes successfully is the base handleCreate called; setupNewAccountCredentials then copies
 * the registered credentials and address into the new account.
 */
package com.selsavio.fedex.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.fedex.FedExAccount;
import com.selsavio.cordage.fedex.RegisterFedExAccountTask;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountWithAddressCreateView;
import com.selsavio.util.gui.FeedbackLabel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FedExAccountCreateController extends AccountCreateController<FedExAccount, AccountWithAddressCreateView> {
    /**
     * One task object is reused for every attempt; saveDataFromView overwrites its fields before
     * each run.
     */
    private final RegisterFedExAccountTask accountCreation = new RegisterFedExAccountTask();
    /**
     * Null until the first Create; it is replaced on every later attempt.
     */
    @Nullable
    private BackgroundTask accountCreationTask;

    public FedExAccountCreateController(AccountType accountType) {
        super(accountType);
    }

    @Override
    protected AccountWithAddressCreateView createAccountCreateView(Composite parent) {
        return new AccountWithAddressCreateView(parent, SWT.NONE, AccountCreateView.NONE);
    }

    @Override
    protected void fillInData() {
        super.fillInData();
        // With no active ship origin the address fields are left as the view created them.
        OriginDefinition shipFrom = Preferences.getInstance().getActiveShipOrigin();
        if (shipFrom != null) {
            view.address.setAddress(shipFrom.getAddress());
        }
    }

    @Override
    protected void wireEvents() {
        super.wireEvents();
        // Both the account number field and the address field recompute the Create button state on
        // every edit.
        view.accountNumber.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                inputChanged();
            }
        });
        view.address.addListener(SWT.Modify, new Listener() {
            @Override public void handleEvent(Event e) {
                inputChanged();
            }
        });

        // Each "workTask" change from the registration task is forwarded to the feedback label on
        // the UI thread, showing the current step.
        accountCreation.addPropertyChangeListener("workTask", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                SwtThread.asyncExec(new Runnable() {
                    public void run() {
                        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, accountCreation.getWorkTask());
                    }
                });
            }
        });
    }

    private void inputChanged() {
        // For example, a valid address with an empty account number leaves Create disabled.
        view.getCreateButton().setEnabled(
                !view.accountNumber.getText().isEmpty()
                && view.address.isValidAddress()
                );
    }

    @Override
    protected void handleCreate() {
        // The data must be copied before the workflow starts, or the task would run with the
        // previous attempt's values.
        saveDataFromView();
        runAccountCreationWorkflow();
    }

    private void saveDataFromView() {
        OrderAddress address = view.address.getAddress();

        accountCreation.getAddress().setCompany(address.getCompany());
        accountCreation.getAddress().setNameFirst(address.getNameFirst());
        accountCreation.getAddress().setNameLast(address.getNameLast());
        accountCreation.getAddress().setAddress1(address.getAddress1());
        accountCreation.getAddress().setAddressApt(address.getAddressApt());
        accountCreation.getAddress().setCity(address.getCity());
        accountCreation.getAddress().setState(address.getState());
        accountCreation.getAddress().setZip(address.getZip());
        accountCreation.getAddress().setCountryString(address.getCountryString());

        accountCreation.getAddress().setPhone(address.getPhone());
        accountCreation.getAddress().setEmail(address.getEmail());
        accountCreation.setAccountNumber(view.accountNumber.getText());
        accountCreation.setUseTestEnvironment(isTestEnvironment());
    }

    private void runAccountCreationWorkflow() {
        // A still-running earlier task is cancelled and dropped, so that only the newest attempt
        // drives the UI.
        if (accountCreationTask != null) {
            accountCreationTask.cancel();
            accountCreationTask = null;
        }

        accountCreationTask = accountCreation.asBackgroundTask();
        accountCreationTask.setExceptionHandler(new ExceptionHandler() {
            public void handleException(final Throwable exception) {
                SwtThread.asyncExec(new Runnable() {
                    public void run() {
                        // The runnable may run after the form is closed, so disposed views are
                        // skipped.
                        if (view != null && !view.isDisposed()) {
                            // Falls back to the exception's string form when it carries no
                            // message.
                            String message = exception.getMessage();
                            setFeedback(FeedbackLabel.FeedbackStatus.ERROR, message != null ? message.trim() : exception.toString());
                            enableButtons(true);
                        }
                    }
                });
            }
        });
        // The done hook is assigned before start() so that a fast completion cannot be missed.
        accountCreationTask.done = new DoneMethod() {
            @Override
            public void done() {
                handleAccountCreationTaskFinished();
            }
        };
        accountCreationTask.start();
        // Buttons stay disabled until the done hook or the exception handler turns them back on.
        enableButtons(false);
        setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, accountCreation.getWorkTask());
    }

    private void handleAccountCreationTaskFinished() {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                // This runs after every finish, so the buttons and feedback are reset even when
                // registration did not succeed.
                enableButtons(true);
                setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");

                if (accountCreation.isFinishedSuccessfully()) {
                    // The qualified super call reaches the base class's handleCreate; calling the
                    // plain method here would rerun this override and start registration again.
                    FedExAccountCreateController.super.handleCreate();
                }
            }
        });
    }

    @Override
    @NotNull
    protected FedExAccount setupNewAccountCredentials(@NotNull FedExAccount newAccount) {
        // The base setup runs first, and the registered account's values then overwrite its
        // credentials, environment and meter number.
        super.setupNewAccountCredentials(newAccount);
        newAccount.setUsername(accountCreation.getAccount().getUsername());
        newAccount.setPassword(accountCreation.getAccount().getPassword());
        newAccount.setAccountNumber(accountCreation.getAccount().getAccountNumber());
        newAccount.setTestEnvironment(accountCreation.getAccount().isTestEnvironment());
        newAccount.setMeterNumber(accountCreation.getAccount().getMeterNumber());

        newAccount.getAddress().updateFrom(accountCreation.getAccount().getAddress());

        return newAccount;
    }
}
