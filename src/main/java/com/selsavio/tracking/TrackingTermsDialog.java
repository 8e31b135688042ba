/*
 * Shows a dialog with a header naming the company, a bordered group holding the company logo
 * beside the wrapped terms text, and an OK button. open() runs the steps in order: initWidgets
 * builds and lays out the shell and fills the terms label through setTncText, then the SWT event
 * loop blocks the caller until the shell is disposed. The OK button disposes the shell, which ends
 * the loop. The one-argument constructor leaves company, logo, terms and title unset.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TrackingTermsDialog extends Dialog {

    private String company;
    private String companyTerms;
    private Image companyLogo;
    protected Display display;
    /**
     * display and shell are assigned only in initWidgets, so both are null until open() runs.
     */
    protected Shell shell;
    /**
     * Protected so subclasses can reach the label; it is filled by setTncText.
     */
    protected Label termsAndConditionsLbl;
    private String windowTitle;

    public TrackingTermsDialog(Shell parent) {
        super(parent);
    }

    public TrackingTermsDialog(Shell parent, int style, String company, Image companyLogo, String companyTerms) {
        // Delegates with the default window title "Package Tracking".
        this(parent, style, company, companyLogo, "Package Tracking", companyTerms);
    }

    public TrackingTermsDialog(Shell parent, int style, String company, Image companyLogo, String title,
            String companyTerms) {
        // The style is kept by Dialog and reused through getStyle() when initWidgets creates the
        // shell.
        super(parent, style);
        this.company = company;
        this.companyLogo = companyLogo;
        this.companyTerms = companyTerms;
        this.windowTitle = title;
    }

    protected void initWidgets() {

        // Cached for the event loop in open().
        display = getParent().getDisplay();

        shell = new Shell(getParent(), getStyle());
        shell.setImage(SGuiUtil.getIconForShell());

        FormLayout layout = new FormLayout();
        layout.marginHeight = Native.V_MARGIN;
        layout.marginWidth = Native.H_MARGIN;
        // Spacing is the gap FormLayout leaves between controls attached to one another.
        layout.spacing = Native.H_MARGIN;
        shell.setLayout(layout);

        shell.setText(windowTitle);

        Label topText = new Label(shell, SWT.WRAP);
        topText.setText(company + " Tracking Terms and Conditions");
        FormData data = new FormData();
        data.top = new FormAttachment(0);
        data.left = new FormAttachment(0);
        topText.setLayoutData(data);

        Group terms = new Group(shell, SWT.NONE);
        layout = new FormLayout();
        // The group gets half the shell's horizontal margin and no vertical margin.
        layout.marginWidth = Native.H_MARGIN/2;
        layout.spacing = Native.H_MARGIN;
        terms.setLayout(layout);
        FormData data1 = new FormData();
        // Attaching the top to topText places the group directly below the header.
        data1.top = new FormAttachment(topText);
        data1.left = new FormAttachment(0);
        // Offsets 0 and 100 stretch the group across the full shell width.
        data1.right = new FormAttachment(100);
        terms.setLayoutData(data1);

        Label icon = new Label(terms, SWT.NONE);
        icon.setImage(companyLogo);
        FormData data11 = new FormData();
        data11.top = new FormAttachment(0);
        data11.left = new FormAttachment(0);
        icon.setLayoutData(data11);

        termsAndConditionsLbl = new Label(terms, SWT.WRAP);
        FormData data111 = new FormData();
        data111.top = new FormAttachment(0);
        // Attaching the left edge to the icon puts the text to the right of the logo.
        data111.left = new FormAttachment(icon);
        // The fixed width gives SWT.WRAP a width to wrap within; without it the label would size
        // itself to the text's full line length.
        data111.width = 250;
        termsAndConditionsLbl.setLayoutData(data111);
        // Must come after the label is created, since setTncText writes to termsAndConditionsLbl.
        setTncText();


        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText("OK");
        FormData data1111 = new FormData();
        data1111.width = Native.BUTTON_SML;
        // The button sits below the group, aligned to the right edge.
        data1111.top = new FormAttachment(terms);
        data1111.right = new FormAttachment(100);
        okButton.setLayoutData(data1111);
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doButtonPress();
            }
        });

        // Final touches
        shell.pack();

        // Runs after pack() so centering uses the shell's final size.
        SGuiUtil.centerShellRelative(shell, getParent());
    }

    /**
     * Needs companyTerms to be non-null, because SWT's Label.setText rejects null.
     */
    void setTncText() {
        termsAndConditionsLbl.setText(companyTerms);
    }

    private void doButtonPress() {
        // Disposing the shell makes the loop in open() exit.
        shell.dispose();
    }

    public void open() {
        initWidgets();
        shell.open();
        // Dispatches events and sleeps when the queue is empty, until the OK button or the window
        // close disposes the shell.
        while (!shell.isDisposed())
        {
              if (!display.readAndDispatch()) display.sleep();
        }
        // The shell is already disposed here, and SWT ignores dispose on a disposed widget.
        shell.dispose();
    }
}
