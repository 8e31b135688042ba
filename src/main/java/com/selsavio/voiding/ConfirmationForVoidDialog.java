/*
 * Confirmation dialog that asks whether to void orders, with one button to attempt the void and
 * one to cancel. Each button hides the dialog and records its choice in result. The caller reads
 * that choice through getResult once openAndWaitUntilClosed returns.
 */
package com.selsavio.voiding;

import com.selsavio.base.SwtThread;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * @noinspection UnusedDeclaration
 */
public class ConfirmationForVoidDialog extends SwtIconComponentButtonsDialog {
    public static final int RESULT_VOID   = 1;
    public static final int RESULT_CANCEL = 0;
    /**
     * Starts as RESULT_CANCEL, so a dialog closed without pressing either button reads as cancel.
     */
    private             int result        = RESULT_CANCEL;
    long[] selectedIds;

    public ConfirmationForVoidDialog() {
        super(
            "Void order",
            "/com/selsavio/images/icons/log_out_32.png",
            "ReadyShipper will attempt to void the selected orders.\n \n" +
                    "Void is only valid before a shipment is picked up by the carrier and is subject to time limits and other conditions set by the carrier.",
            SwtThread.getDisplay().getActiveShell(),
            128
        );
    }

    public void setTarget(long[] targetIds) {
        this.selectedIds = targetIds;
    }

    @Override
    protected void initButtons(Composite buttonComp) {
        Button voidButton;
        Button cancelButton;
        // Creation order decides which button comes first in the row: with rightSideCancel true
        // the void button is created first and cancel follows it.
        if (Native.rightSideCancel) {
            voidButton = new Button(buttonComp, SWT.PUSH);
            cancelButton = new Button(buttonComp, SWT.PUSH);
        } else {
            cancelButton = new Button(buttonComp, SWT.PUSH);
            voidButton = new Button(buttonComp, SWT.PUSH);
        }

        voidButton.setText("Attempt to Void Orders");
        cancelButton.setText("Cancel");

        RowData data = new RowData();
        //noinspection SuspiciousNameCombination
        data.width = Native.BUTTON_SML;

        // Only the cancel button gets the fixed width; the void button has no layout data set.
        cancelButton.setLayoutData(data);

        voidButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doVoidPressed();
            }
        });

        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCancelPressed();
            }
        });

    }

    private void doVoidPressed() {
        setVisible(false);
        // Records the void choice for getResult; the cancel handler below does the same with
        // RESULT_CANCEL.
        result = RESULT_VOID;
    }

    private void doCancelPressed() {
        setVisible(false);
        result = RESULT_CANCEL;
    }

    /**
     * Returns RESULT_VOID only after the void button was pressed, and RESULT_CANCEL otherwise.
     */
    public int getResult() {
        return result;
    }
}
