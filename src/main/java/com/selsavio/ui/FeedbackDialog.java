/*
 * Shows a modal window where the user types free-form feedback and submits it through KeyHandler.
 * open builds the widgets, shows the shell and runs its own event loop, so it returns only after
 * the shell is disposed. Submit, Cancel and the window's close request all end by disposing that
 * shell. Submitting first sends the text under the key "feedback" and, on a failure, keeps
 * offering Retry or Cancel until a send succeeds or the user cancels.
 */
package com.selsavio.ui;

import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.KeyHandler;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FeedbackDialog extends Dialog {

    private static Logger log = Logger.getLogger(FeedbackDialog.class);

    /**
     * Both are set by initWidgets; the other methods assume it ran first, which open ensures.
     */
    private Display display;
    private Shell shell;

    private Text feedback;

    private Button submitButton;
    private Button cancelButton;

    public FeedbackDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    /**
     * Runs on the UI thread from the Submit button, so the blocking send below freezes the dialog
     * until it returns. An empty text shows a warning and leaves the dialog open; anything else,
     * even only spaces, is sent.
     */
    private void doSubmitFeedback() {

        // Validate the feedback message here
        if (feedback.getText().equals("")){
            MessageBox error = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
            error.setText("Warning");
            error.setMessage("No feedback was entered.");
            error.open();
            return;
        }
        KeyInfoSet set = new KeyInfoSet();
        set.put("feedback", feedback.getText());

        // Each pass tries one send. Only a success or a Cancel answer clears retry, and the shell
        // is disposed after the loop either way, so cancelling after a failure closes the dialog
        // without sending the text.
        boolean retry = true;
        while (retry){
            try {
                KeyInfoSet resp = KeyHandler.sendKeyInfoSet("feedback", set);

                // The reply must carry code "0"; a missing code also fails, because the literal is
                // compared against it. Any other reply is logged and turned into an Exception
                // whose text comes from resp.get with the fallback "Unknown error.", and the
                // generic handler below shows it.
                if (!"0".equals(resp.get("code"))){
                    log.error("Code: "+resp.get("code")+ " Message: "+resp.get("message"));
                    throw new Exception(resp.get("message","Unknown error."));
                }

                MessageBox kevinMadeAnInfiniteLoop = new MessageBox(shell, SWT.ICON_INFORMATION
                        | SWT.OK);
                kevinMadeAnInfiniteLoop.setText("Message");
                kevinMadeAnInfiniteLoop.setMessage("Your feeback has been submitted. Thank you.");
                kevinMadeAnInfiniteLoop.open();

                retry = false;

            } catch (IOException e){
                log.error(e,e);
                MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.RETRY |SWT.CANCEL);
                error.setText("Warning");
                error.setMessage("ReadyShipper was unable to send your feedback message.\n"
                        + "Would you like to try again?");
                if (error.open()== SWT.CANCEL){
                    retry = false;
                }
            } catch (Exception e){
                MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.RETRY |SWT.CANCEL);
                error.setText("Warning");
                error.setMessage("ReadyShipper received an error message when trying to send your feedback message.\n("+e.getMessage()+")\n"
                        + "Would you like to try again?");
                if (error.open()== SWT.CANCEL){
                    retry = false;
                }
            }

        }//end while

        shell.dispose();
    }

    private void doCancel(){
        shell.dispose();
    }

    /**
     * Builds the window inside a FormLayout: icon at top left, description to its right, button
     * bar at bottom right, and the feedback text filling the space between the description and the
     * buttons. Listeners are attached last, after all widgets exist.
     */
    private void initWidgets() {

        display = getParent().getDisplay();
        shell = new Shell(getParent(), getStyle());
        shell.setText("ReadyShipper Feedback");
        shell.setImage(SGuiUtil.getIconForShell());
        // The size is computed from a 400 by 300 hint, and the shell is centred on its parent
        // before any child is added.
        shell.setSize(shell.computeSize(400, 300));
        SGuiUtil.centerShellRelative(shell, getParent());

        FormLayout layout = new FormLayout();
        shell.setLayout(layout);
        shell.layout();

        Label icon = new Label(shell, SWT.NULL);
        // The icon is read as bytes from the application jar and decoded into an SWT Image on this
        // display.
        byte[] imgData = CoreUtil.readFileFromJar("/com/selsavio/images/icons/Write60.png");
        icon.setImage(new Image(display, new ByteArrayInputStream(imgData)));
        FormData iconData = new FormData();
        iconData.top = new FormAttachment(0, Native.V_MARGIN);
        iconData.left = new FormAttachment(0, Native.H_MARGIN);
        icon.setLayoutData(iconData);

        Label description = new Label(shell, SWT.WRAP);
        description
                .setText("Acme Labs wants to hear from you!\n\n"
                        + "We'd like to know what we can do to make our software even better and "
                        + "will do our best to consider every idea submitted.");

        FormData descData = new FormData();
        descData.top = new FormAttachment(0, Native.V_MARGIN);
        descData.left = new FormAttachment(icon, Native.H_MARGIN);
        descData.right = new FormAttachment(100, -Native.H_MARGIN);
        description.setLayoutData(descData);

        // Button bar in the bottom right corner, laid out as a grid
        Composite bComp = new Composite(shell, SWT.NONE);
        FormData bCompData = new FormData();

        bCompData.right = new FormAttachment(100);
        bCompData.bottom = new FormAttachment(100);
        bComp.setLayoutData(bCompData);

        // Two equal-width columns. Cancel fills its cell, so it stretches to the width of the
        // wider Submit Feedback button.
        GridLayout bcbLayout = new GridLayout(2, true);

        bcbLayout.horizontalSpacing = Native.H_SPACING;
        bcbLayout.marginHeight = Native.V_MARGIN;
        bcbLayout.marginWidth = Native.H_MARGIN;

        bComp.setLayout(bcbLayout);

        //Create two (2) buttons
        cancelButton = new Button(bComp, SWT.PUSH);
        cancelButton.setText("Cancel");
        GridData cData = new GridData();
        cData.horizontalAlignment = GridData.FILL;
        cancelButton.setLayoutData(cData);
        shell.setDefaultButton(cancelButton);

        submitButton = new Button(bComp, SWT.PUSH);
        submitButton.setText("Submit Feedback");

        feedback = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);

        FormData tData = new FormData();
        tData.left = new FormAttachment(0, Native.H_MARGIN);
        tData.top = new FormAttachment(description, Native.V_MARGIN);
        tData.right = new FormAttachment(100, -Native.H_MARGIN);
        // The text's bottom attaches to the top edge of the button bar, which is why the bar is
        // built before it.
        tData.bottom = new FormAttachment(bComp);
        feedback.setLayoutData(tData);

        submitButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSubmitFeedback();
            }
        });
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doCancel();
            }
        });
        // Closing the window from its title bar also goes through doCancel, so it disposes the
        // shell just as the Cancel button does.
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                doCancel();
            }
        });

    }

    /**
     * Blocks the caller. After opening, it reads and dispatches events for this display, sleeping
     * when none are queued, until a handler disposes the shell.
     */
    public void open() {
        initWidgets();
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

}
