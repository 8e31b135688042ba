/*
 * Asks the user to accept a shipping carrier's terms before tracking, and reports whether they
 * did. open builds the widgets through initWidgets, then runs its own SWT event loop until the
 * shell is disposed, and returns the accepted flag. The Track button runs doOK, which closes the
 * dialog only when the check box is ticked and otherwise shows an error while the dialog stays
 * open. The link in the message opens a TrackingTermsDialog with the same company, logo, title and
 * terms text.
 */
package com.selsavio.tracking;

import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * AcceptTermsDialog provides a dialog that asks the user to accept the terms
 * and conditions of a shipping carrier before package tracking information
 * is retrieved.
 */
public class AcceptTermsDialog extends Dialog {

    private String title;
    private String company;
    private Image  companyLogo;
    private String message;
    private String termsAndConditions;
    private Button acceptCheck;
    
    private Display display;
    protected Shell shell;
    private Link link;
    private boolean accepted;

    /**
     * Constructor.
     * 
     * @param parent            the parent shell
     * @param style             the style
     * @param company           the company identifier for which the dialog
     *                          will be shown.
     * @param companyLogo       the company logo
     * @param termsAndConditions the terms and conditions
     */
    public AcceptTermsDialog(
        Shell parent, 
        int style, 
        String company, 
        Image companyLogo, 
        String termsAndConditions) 
    {
        // Uses "Package Tracking" as the window title.
        this(
            parent, 
            style, 
            company, 
            companyLogo,
            "Package Tracking",
            termsAndConditions);
    }

    /**
     * Constructor.
     * 
     * @param parent            the parent shell
     * @param style             the style
     * @param company           the company identifier for which the dialog
     *                          will be shown.
     * @param companyLogo       the company logo
     * @param title             the title
     * @param termsAndConditions the terms and conditions
     */
    public AcceptTermsDialog(
        Shell parent, 
        int style, 
        String company, 
        Image companyLogo, 
        String title, 
        String termsAndConditions) 
    {
        super(parent, style);

        this.company = company;
        this.companyLogo = companyLogo;
        this.termsAndConditions = termsAndConditions;
        this.title = title;
        
        // The <a> tags make only the terms phrase clickable in the Link widget, and a click on it
        // reaches doLinkPress through the listener added in initWidgets.
        message = 
            "In order to retrieve tracking information you must accept "
            + "<a>" + company + " Terms and Conditions</a>.";
    }

    /**
     * Reads acceptCheck and shell, so it works only after initWidgets has created them.
     */
    protected void doOK() {

        // accepted is set only here, so closing the window any other way makes open return false.
        if (acceptCheck.getSelection()) {
            accepted = true;
            shell.dispose();
        }
        else {
            MessageBox m;

            m = new MessageBox(shell, SWT.ICON_ERROR | SWT.LEFT);
            m.setText("Error");
            m.setMessage("You must accept the " + company + " Terms and Conditions\n" + 
                         "before you can continue.");
            m.open();
        }
    }

    
    protected void initWidgets() {
        
        // The display is kept for the event loop in open.
        display = getParent().getDisplay();
        
        // The style passed to the constructor is applied to this shell.
        shell = new Shell(getParent(), getStyle());
        shell.setText(title);
        shell.setImage(SGuiUtil.getIconForShell());

        FormLayout layout = new FormLayout();
        layout.marginHeight = Native.V_MARGIN;
        layout.marginWidth = Native.H_MARGIN;
        layout.spacing = Native.H_MARGIN;
        shell.setLayout(layout);

        // company logo
        FormData data = new FormData();
        data.top = new FormAttachment(0);
        data.left = new FormAttachment(0);

        Label icon = new Label(shell, SWT.NONE);
        icon.setLayoutData(data);
        if (companyLogo != null) {
            icon.setImage(companyLogo);
        }

        // message
        link = new Link(shell, SWT.WRAP);
        link.setText(message);
        data = new FormData();
        data.top = new FormAttachment(0);
        // Attaching to the icon places the text to the right of the logo, and a width of 250 sets
        // where the text wraps.
        data.left = new FormAttachment(icon);
        data.right = new FormAttachment(100);
        data.width = 250;
        link.setLayoutData(data);

        link.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doLinkPress();
            }
        });

        // acceptance check

        acceptCheck = new Button(shell, SWT.CHECK);
        data = new FormData();
        // The check box is stacked below the message, and the Track button is stacked below the
        // check box.
        data.top = new FormAttachment(link);
        data.right = new FormAttachment(100);
        acceptCheck.setLayoutData(data);
        acceptCheck.setText("I agree to accept " + company + " Terms and Conditions");

        // button

        Button trackButton = new Button(shell, SWT.PUSH);
        trackButton.setText("Track");
        data = new FormData();
        data.width = Native.BUTTON_SML;
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(acceptCheck);
        trackButton.setLayoutData(data);
        trackButton.setData(1);
        trackButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doOK();
            }
        });

        // Packing sizes the shell to its contents before it is centered on the parent.
        shell.pack();
        SGuiUtil.centerShellRelative(shell, getParent());
    }

    public boolean open() {

        // initWidgets must run first because it creates the shell that is opened here.
        initWidgets();
        shell.open();

        // Blocks the caller until the shell is disposed, either by a successful doOK or by the
        // user closing the window.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }

        return accepted;
    }

    protected void doLinkPress() {
        
        // The terms dialog is parented to this dialog's shell and uses the application-modal
        // style.
        new TrackingTermsDialog(
            shell, 
            SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM, 
            company,
            companyLogo,
            title,
            termsAndConditions).open();
    }
}
