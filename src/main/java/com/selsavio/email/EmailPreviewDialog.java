/*
 * An application-modal SWT shell that lays out the preview of an automatic email. It holds sender,
 * subject and reply labels, an editable recipient field with its own feedback label, a browser for
 * the body, and a bottom row with status feedback and Close and Send buttons. The constructor
 * builds every widget once through createContents; the protected accessors let code in the same
 * package fill in values, read the recipient and attach listeners. Send starts disabled, left to
 * outside validation to enable. A main method opens the dialog with sample values for viewing by
 * hand.
 */
package com.selsavio.email;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class EmailPreviewDialog extends Shell {
    private Label subjectField;
    private Label replyField;
    private Browser bodyField;
    private Button closeButton;
    private Button sendButton;
    private Label fromField;
    private Text emailAddressField;
    private FeedbackLabel feedbackLabel;
    private FeedbackLabel emailFeedbackLabel;

    public EmailPreviewDialog(Shell parent) {
        // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
        // open; the size is fixed at 600 by 400 after the widgets exist.
        super(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.RESIZE | SWT.APPLICATION_MODAL);
        createContents();
        setSize(600, 400);
    }

    protected void createContents() {
        // Two columns: captions sit right-aligned in the first, values fill the second, and the
        // description, separator, body and bottom row span both.
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = Native.H_SPACING;
        gridLayout.numColumns = 2;
        gridLayout.marginHeight = Native.H_MARGIN;
        gridLayout.marginWidth = Native.V_MARGIN;
        setLayout(gridLayout);
        setText("Emailer Preview");

        Label description = new Label(this, SWT.WRAP);
        description.setText("Test Auto-Emailer. Send a sample email to yourself or an associate.");
        GridData description_gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1);
        description.setLayoutData(description_gd);

        Label separator = new Label(this, SWT.NONE);
        GridData separator_gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // An empty label with a 7-pixel height hint serves as a vertical gap.
        separator_gd.heightHint = 7;
        separator.setLayoutData(separator_gd);

        Label fromLabel = new Label(this, SWT.NONE);
        fromLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        fromLabel.setText("From Name:");

        fromField = new Label(this, SWT.BORDER);
        fromField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Label subjectLabel = new Label(this, SWT.NONE);
        subjectLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        subjectLabel.setText("Subject:");

        subjectField = new Label(this, SWT.BORDER);
        subjectField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Label returnAddressLabel = new Label(this, SWT.NONE);
        returnAddressLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        returnAddressLabel.setText("Reply:");

        replyField = new Label(this, SWT.BORDER);
        replyField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Label emailAddress = new Label(this, SWT.NONE);
        emailAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        emailAddress.setText("Email Address:");

        emailAddressField = new Text(this, SWT.BORDER);
        emailAddressField.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        // Focus starts in the recipient field, the only editable field.
        emailAddressField.setFocus();

        // This blank label fills the first column so the feedback label lands under the recipient
        // field in the second.
        new Label(this, SWT.NONE);
        emailFeedbackLabel = new FeedbackLabel(this, SWT.READ_ONLY);
        GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
        // A negative indent pulls the feedback label up toward the field: -2 on Mac, -4 elsewhere.
        gd.verticalIndent = CoreUtil.isMac() ? -2 : -4;
        emailFeedbackLabel.setLayoutData(gd);

        // The browser spans both columns and grabs space both ways, so it takes any extra room on
        // resize.
        bodyField = new Browser(this, SWT.NONE | SWT.BORDER);
        bodyField.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));

        Composite lineUnderBody = new Composite(this, SWT.NONE);
        GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
        layoutData.verticalIndent = 5;
        lineUnderBody.setLayoutData(layoutData);
        GridLayout lineUnderBodyLayout = new GridLayout();
        lineUnderBodyLayout.horizontalSpacing = Native.H_SPACING;
        // Four columns, in creation order: feedback, spacer, Close, Send.
        lineUnderBodyLayout.numColumns = 4;
        lineUnderBodyLayout.marginHeight = 0;
        lineUnderBodyLayout.marginWidth = 0;
        lineUnderBody.setLayout(lineUnderBodyLayout);

        feedbackLabel = new FeedbackLabel(lineUnderBody, SWT.WRAP, 300);
        feedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Label emptySpace = new Label(lineUnderBody, SWT.NONE);
        // The spacer grabs the extra width, pushing both buttons to the right edge.
        emptySpace.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

        closeButton = new Button(lineUnderBody, SWT.PUSH);
        closeButton.setText("Close");
        GridData closeGrid = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        closeGrid.widthHint = Native.BUTTON_SML;
        closeButton.setLayoutData(closeGrid);

        sendButton = new Button(lineUnderBody, SWT.PUSH);
        sendButton.setText("Send");
        GridData sendGrid = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        sendGrid.widthHint = Native.BUTTON_SML;
        sendButton.setLayoutData(sendGrid);
        // Disabled until validation of the recipient field enables it.
        sendButton.setEnabled(false);

        // Pressing Enter triggers Send while it is enabled.
        setDefaultButton(sendButton);
    }

    protected void setFrom(String from) {
        fromField.setText(from);
    }

    protected void setSubject(String subject) {
        subjectField.setText(subject);
    }

    protected void setReply(String reply) {
        replyField.setText(reply);
    }

    protected String getEmailToAddress() {
        return emailAddressField.getText();
    }

    protected Text getEmailToAddressControl() {
        return emailAddressField;
    }

    protected void setEmailToAddress(String to) {
        emailAddressField.setText(to);
    }

    /**
     * Loads the body from a URL into the browser widget.
     */
    protected void setBodyUrl(String url) {
        bodyField.setUrl(url);
    }

    protected Browser getBodyField() {
        return bodyField;
    }

    protected Button getCloseButton() {
        return closeButton;
    }

    protected Button getSendButton() {
        return sendButton;
    }

    protected FeedbackLabel getEmailFeedbackLabel() {
        return emailFeedbackLabel;
    }

    protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
        feedbackLabel.setFeedback(status, message);
    }

    /**
     * Both buttons are toggled together, e.g. turned off while a send is running.
     */
    protected void setButtonsEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
    /**
     * Opens the parent shell, then the dialog, then fills in sample values; the event loop runs
     * until the parent shell is disposed.
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setSize(320, 200);
        shell.setLocation(200, 200);

        EmailPreviewDialog dlg = new EmailPreviewDialog(shell);
        shell.open();
        dlg.open();
        dlg.setFrom("test@mailer.example");
        dlg.setSubject("Your order was shipped!");
        dlg.setReply("no-reply@mailer.example");
        dlg.getBodyField().setText("Congratulations!");
        SGuiUtil.centerShellRelative(dlg, shell);
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        shell.dispose();
    }
}
