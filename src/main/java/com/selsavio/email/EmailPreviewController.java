/*
 * Runs the email preview dialog: builds it on first use, wires the buttons, the window close event
 * and validation of the address field, and sends a sample order email on a background task. Send
 * stays enabled only while the address passes the non-empty and email checks. doSend parses the
 * address and puts the first one on a sample order's shipping address. It then runs EmailSender
 * with the emailer given through setSnapshotEmailer. The task returns any exception as its result,
 * which previewTaskFinished reads on the SWT thread to either close the dialog or show the
 * message. Closing the window saves the typed address to preferences.
 */
package com.selsavio.email;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.validation.IFieldValidator;
import com.selsavio.util.gui.validation.SValidationUtil;

import java.util.Collection;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailPreviewController {
    private final static Logger log = Logger.getLogger(EmailPreviewController.class);
    private EmailPreviewDialog view;
    private Shell parent;
    /**
     * Task of the latest send; previewTaskFinished reads its result.
     */
    @Nullable private BackgroundTask previewSendTask;
    /**
     * doSend passes this emailer as is, so setSnapshotEmailer should be called before Send is
     * used.
     */
    private Emailer snapshotEmailer;

    public EmailPreviewController(Shell parent) {
        this.parent = parent;
    }

    /**
     * getView builds and wires the dialog on the first call, so open works without earlier setup.
     */
    public void open() {
        SGuiUtil.centerShellRelative(getView(), parent);
        getView().setVisible(true);
    }

    /**
     * Lazy: the first call creates the dialog, later calls return the same instance.
     */
    public EmailPreviewDialog getView() {
        if(view == null)
            createView();
        return view;
    }

    private void createView() {
        view = new EmailPreviewDialog(parent);
        // Events are wired after view is assigned because wireEvents reads its controls.
        wireEvents();
    }

    private void wireEvents() {
        view.getCloseButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                closeButtonClicked();
            }
        });
        view.getSendButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSend();
            }
        });
        // Shell.close() also sends SWT.Close, so the address is saved both from the Close button
        // and from the window's close box.
        view.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                windowClose();
            }
        });
        SValidationUtil.setup(view.getEmailToAddressControl(),
                              new IFieldValidator[]{ SValidationUtil.NON_EMPTY, SValidationUtil.EMAIL },
                              new SValidationUtil.ValidationCallback() {
            public void validationDone(IFieldValidator.ValidationResult result) {
                // isError comes from the overall status, while emailError is set only when the
                // EMAIL validator's child result failed; a failure from NON_EMPTY alone disables
                // Send but leaves the message blank.
                boolean isError = IFieldValidator.ValidationResultStatus.ERROR.equals(result.getStatus());
                boolean emailError = false;
                if(isError) {
                    Collection<IFieldValidator.ValidationResult> children = result.getChildren();
                    for(IFieldValidator.ValidationResult childResult : children) {
                        if(IFieldValidator.ValidationResultStatus.ERROR.equals(childResult.getStatus())) {
                            if(childResult.getValidator() == SValidationUtil.EMAIL) {
                                emailError = true;
                                break;
                            }
                        }
                    }
                }
                view.getEmailFeedbackLabel().setFeedback(emailError ? "Invalid email address." : "");
                view.getSendButton().setEnabled(!isError);
            }
        });
    }

    public void windowClose() {
        saveToAddress();
    }

    /**
     * view.close() fires the Close listener, which saves the address.
     */
    public void closeButtonClicked() {
        view.close();
    }

    private void saveToAddress() {
        Preferences.getInstance().setTestEmailAddress(getTo());
    }

    public String getTo() {
        return view.getEmailToAddress();
    }

    public void doSend() {
        // Clears feedback left from an earlier attempt.
        view.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");

        try {
            // Copied to a final local so the anonymous task can capture it.
            final Emailer emailer = snapshotEmailer;

            InternetAddress[] toAddresses;
            try {
                // InternetAddress.parse accepts a comma-separated list; only the first parsed
                // address is used below.
                toAddresses = InternetAddress.parse(getTo());
            } catch(AddressException e) {
                view.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "Invalid email address: " + e.getMessage());
                return;
            }

            final Order o = EmailerSettingsViewController.createSampleOrder();
            o.getShippingAddress().setEmail(DBString.of(toAddresses[0].toString()));

            // call() returns the caught exception instead of throwing, so the result is null on
            // success or the Exception on failure.
            previewSendTask = new BackgroundTask("Sample Email") {
                public Object call() throws Exception {
                    try {
                        EmailSender.prepAndSendEmail(emailer, o);
                        return null;
                    } catch(Exception e) {
                        return e;
                    }
                }

                @NotNull
                public String getWorkTask() {
                    return "Sending sample email...";
                }
            };
            previewSendTask.setOnFinishCallback(new Runnable() {
                public void run() {
                    previewTaskFinished();
                }
            });
            // Buttons stay disabled until previewTaskFinished turns them back on.
            view.setFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS, previewSendTask.getWorkTask());
            view.setButtonsEnabled(false);
            previewSendTask.start();
        } catch(Exception e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog(e.getMessage());
        }
    }

    private void previewTaskFinished() {
        // syncExec runs the UI updates on the SWT thread; the disposed check skips them when the
        // dialog was closed during the send.
        SwtThread.syncExec(new Runnable() {
            public void run() {
                if(view.isDisposed())
                    return;
                view.setButtonsEnabled(true);
                // A null result means success: feedback is cleared and the dialog closes.
                if(previewSendTask.getResult() == null) {
                    view.setFeedback(FeedbackLabel.FeedbackStatus.NONE, "");
                    view.close();
                } else {
                    // The cast holds because call() returns only null or an Exception.
                    Exception e = (Exception)previewSendTask.getResult();
                    log.error(e, e);
                    view.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, e.getMessage());
                }
            }
        });
    }

    /**
     * Emailer used by the next doSend.
     */
    public void setSnapshotEmailer(Emailer snapshotEmailer) {
        this.snapshotEmailer = snapshotEmailer;
    }
}
