/*
 * Shows a modal dialog that asks for the first order number to generate, prefilled from the
 * preferences' current generated order number. open builds the widgets, fills the spinner, then
 * runs the event loop until the shell is disposed, so it blocks the caller. Afterwards
 * getRangeStart gives the chosen number, or -1 if the shell was closed other than through the
 * Start button. The shell and spinner exist only once open has called initWidgets.
 */
package com.selsavio.plugins.ordermaps;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.jetbrains.annotations.NotNull;

/**
 * We display this box to choose the order id range.
 */
public class OrderNumberRangeDialog extends Dialog {
    private Display display;

    private Shell shell;

    /**
     * Stays -1 unless doOK stores the spinner value; callers read it through getRangeStart after
     * open returns.
     */
    private int returnValue = -1;

    private Spinner rangeStartField;

    public OrderNumberRangeDialog(@NotNull Shell parent) {
        // Application-modal, so the application's other windows take no input while this one is
        // open.
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        // Kept for the event loop in open, which must pump this display until the shell goes away.
        this.display = parent.getDisplay();
    }

    /**
     * Closes the dialog without a range start.
     */
    private void doCancel() {
        returnValue = -1;
        shell.dispose();
    }

    /**
     * OK button pressed.
     */
    private void doOK() {
        // The spinner is read before the shell is disposed, since a disposed Spinner can no longer
        // be read.
        returnValue = new Integer(rangeStartField.getSelection());
        shell.dispose();
    }

    private void fillInData() {
        // Runs after initWidgets, replacing the initial selection of 1 with the stored current
        // number.
        rangeStartField.setSelection(Preferences.getInstance().getGenerateOrderNumberCurrent());
    }

    public int getRangeStart() {
        return returnValue;
    }

    private void initWidgets() {
        shell = new Shell(this.getParent(), this.getStyle());
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        gridLayout.numColumns = 2;
        shell.setLayout(gridLayout);
        shell.setText("Order Number Generation");
        shell.setImage(SGuiUtil.getIconForShell());

        Label description = new Label(shell, SWT.WRAP);
        GridData gd_description = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_description.widthHint = 250;
        description.setLayoutData(gd_description);
        description.setText("ReadyShipper needs to generate order numbers for this import type. Enter the number to start with.");

        Label rangeLabel = new Label(shell, SWT.NONE);
        rangeLabel.setText("First number:");
        rangeLabel.setAlignment(SWT.CENTER);

        rangeStartField = new Spinner(shell, SWT.BORDER);
        rangeStartField.setSelection(1);
        // SWT's Spinner defaults to a maximum of 100, so without this the prefilled number would
        // be capped there.
        rangeStartField.setMaximum(100000000);
        GridData gd_rangeStartField = new GridData(SWT.FILL, SWT.CENTER, false, false);
        rangeStartField.setLayoutData(gd_rangeStartField);

        new Label(shell, SWT.NONE); // Place holder to fill first column on the next line.

        Button okButton = new Button(shell, SWT.PUSH);
        GridData gd_okButton = new GridData(SWT.END, SWT.CENTER, true, false);
        gd_okButton.widthHint = 90;
        okButton.setLayoutData(gd_okButton);
        okButton.setText("Start");
        // Making Start the default button lets Enter confirm the dialog as well.
        shell.setDefaultButton(okButton);

        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doOK();
            }
        });

        // Packing first gives the shell its final size, which centering on the parent relies on.
        shell.pack();
        SGuiUtil.centerShellRelative(shell, this.getParent());
    }

    public void open() {
        initWidgets();
        fillInData();
        shell.open();
        // Dispatches pending events and sleeps when idle; returns only once doOK or closing the
        // window disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
