/*
 * Runs a modeless dialog in which the user enters invoice data to enable negotiated rates for one
 * account. open builds the shell and view, shows the account number and wires three buttons, then
 * returns without waiting. Submit snapshots the four fields into invoiceData and sends them from a
 * background task. The account is marked authenticated when the response says so. Results and
 * errors are posted back through asyncExec, and each posted block checks that the shell still
 * exists. "Already eligible" marks the account authenticated with no request, and Cancel only
 * closes the shell.
 */
package com.selsavio.upsonline;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.upsonline.UPSAccount;
import com.selsavio.cordage.upsonline.ws.registration.RegistrationService;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class EnableNegotiatedRatesController {
    private EnableNegotiatedRatesView view;

    private Shell shell;
    private UPSAccount account;
    /**
     * Built on the UI thread before the task starts, so the task never reads widget text itself.
     */
    private UPSAccount.InvoiceData invoiceData;

    /**
     * Null until the first submit and replaced on every submit; done reads the result from
     * whichever task is current.
     */
    @Nullable
    private Task submitInvoiceData;

    public EnableNegotiatedRatesController(UPSAccount account) {
        this.account = account;
    }

    public void open(Shell parent) {
        // The steps are ordered: createView needs the shell, and fillInData and wireEvents need
        // the view.
        shell = new Shell(parent, SWT.DIALOG_TRIM);
        shell.setLayout(new FillLayout());
        shell.setText("Enabling Negotiated Rates");
        createView();
        fillInData();
        wireEvents();

        shell.pack();
        SGuiUtil.centerShellRelative(shell, parent);
        shell.setVisible(true);
        shell.setFocus();
    }

    private void fillInData() {
        view.accountNumberLabel.setText("Account No. " + account.getAccountNumber());
    }

    private void createView() {
        view = new EnableNegotiatedRatesView(shell, SWT.NONE);
    }

    private void wireEvents() {
        view.cancelButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                shell.dispose();
            }
        });
        view.submitButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSubmit();
            }
        });
        view.markEnabledButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doMarkEnabled();
            }
        });
    }

    public void doSubmit() {

        // Disabling Cancel too keeps the shell from being closed by that button while a request is
        // running. done turns the buttons back on.
        enableButtons(false);
        saveInvoiceData();
        submitInvoiceData = new Task("Submit Invoice Data") {
            @Override
            public Object call() throws Exception {
                RegistrationService.RegisterResult response = account.updateAccountWithInvoiceData(invoiceData);
                // A response that is not authenticated is still returned, so its message can be
                // shown.
                if (response.authenticated) {
                    account.setAuthenticated(true);
                }
                return response;
            }
        };

        BackgroundTask bt = submitInvoiceData.asBackgroundTask();
        bt.done = new DoneMethod() {
            @Override
            public void done() {
                // A null result ends done after the re-enable block is queued, so the buttons come
                // back even when there is nothing to show.
                final RegistrationService.RegisterResult result =
                        (RegistrationService.RegisterResult) submitInvoiceData.getResult();
                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The shell can be closed during the request, and its widgets would then
                        // be disposed.
                        if (shell.isDisposed()) return;
                        enableButtons(true);
                    }
                });

                if (result == null)
                    return;

                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (shell.isDisposed()) return;
                        // Registered shows the server message as SUCCESS; otherwise the same
                        // message shows with NONE status.
                        view.status.setFeedback(
                                result.registered ? FeedbackLabel.FeedbackStatus.SUCCESS : FeedbackLabel.FeedbackStatus.NONE,
                                result.message);
                    }
                });
            }
        };
        bt.setExceptionHandler(new ExceptionHandler() {
            @Override
            public void handleException(final Throwable exception) {

                SwtThread.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (shell.isDisposed()) return;
                        // The exception text is shown as an ERROR.
                        view.status.setFeedback(
                                FeedbackLabel.FeedbackStatus.ERROR, exception.getMessage());
                    }
                });

            }
        });

        // Set before start. The later feedback from done or the exception handler is queued
        // through asyncExec, so it replaces this text.
        view.status.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, "Sending Request...");
        bt.start();
    }

    public void doMarkEnabled() {
        // Skips the server entirely and trusts the user's claim.
        account.setAuthenticated(true);
        shell.dispose();
    }

    private void enableButtons(boolean enable) {
        view.cancelButton.setEnabled(enable);
        view.submitButton.setEnabled(enable);
        view.markEnabledButton.setEnabled(enable);
    }

    private void saveInvoiceData() {
        // Argument order is invoice number, date, amount and control ID. The text is passed as
        // typed, with no checks here.
        invoiceData = new UPSAccount.InvoiceData(view.invoiceNumberField.getText(),
                view.dateField.getText(), view.amountField.getText(), view.controlID.getText());
    }
}
