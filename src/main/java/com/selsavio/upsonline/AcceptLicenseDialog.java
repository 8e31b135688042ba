/*
 * Shows license agreement text in a modal, read-only, scrolling box and reports whether the user
 * pressed Accept. The constructor builds the widgets, fills in the text and wires the buttons.
 * open() then sizes, centers and shows the shell, and runs its own event loop until the shell is
 * disposed. Both buttons dispose the shell, but only Accept sets the flag first, so Cancel or
 * closing the window through its trim returns false.
 */
package com.selsavio.upsonline;

import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class AcceptLicenseDialog extends Shell {
    private GridLayout layout;
    public Text licenseText;
    private GridData licenseTextLayout;
    private Button cancel;
    private Button accept;
    /**
     * Set only by doAccept and read by open once its loop ends; it stays false on every path
     * except Accept.
     */
    private boolean accepted = false;

    public AcceptLicenseDialog(Shell parent, String licenseAgreementText) {
        // APPLICATION_MODAL blocks input to the application's other windows while the license is
        // shown.
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        setText("UPS License Agreement");
        // Must run before the next two lines, because licenseText, accept and cancel are null
        // until it assigns them.
        createComponents();
        licenseText.setText(licenseAgreementText);
        wireEvents();
    }

    private void wireEvents() {
        accept.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAccept();
            }
        });
        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dispose();
            }
        });
    }

    /**
     * The flag is set before dispose because disposing ends the loop in open, which returns the
     * flag straight away.
     */
    public void doAccept() {
        accepted = true;
        dispose();
    }

    private void createComponents() {
        layout = new GridLayout(1, false);
        setLayout(layout);

        Label header = new Label(this, SWT.NONE);
        header.setText("Review and accept UPS License below to proceed.");
        header.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, false));

        // The field is typed as Text but holds an SwtText. WRAP keeps long license lines inside
        // the box instead of scrolling sideways.
        licenseText = new SwtText(this, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        licenseTextLayout = new GridData(SWT.FILL,
                SWT.FILL, true, true);
        // The 600 by 600 hints set the preferred size that pack() uses. Grabbing in both
        // directions lets the box take any extra space when the dialog is resized.
        licenseTextLayout.widthHint = 600;
        licenseTextLayout.heightHint = 600;
        licenseText.setLayoutData(licenseTextLayout);

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.RIGHT,
                SWT.FILL, true, false));
        buttons.setLayout(new RowLayout());
        cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        accept = new Button(buttons, SWT.PUSH);
        accept.setText("Accept");
    }

    /**
     * Blocks the caller until the dialog closes, dispatching events meanwhile. readAndDispatch
     * returns false when no event is queued, and sleep then waits for the next one instead of
     * spinning. parent supplies both the centering reference and the Display.
     */
    public boolean open(@NotNull Shell parent) {
        Shell shell = this;

        shell.pack();
        SGuiUtil.centerShellRelative(shell, parent);
        shell.open();

        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return accepted;
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
