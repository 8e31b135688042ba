/*
 * Dialog shown when an order cannot be voided because its shipping module's account is not
 * configured. It offers to reset the order without voiding it, or to cancel. Each button hides the
 * dialog and records the choice, which the caller reads through getResult after the dialog closes.
 * The message text is built from the order's shipped-with account.
 */
package com.selsavio.voiding;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * @noinspection UnusedDeclaration
 */
public class ResetVoidDialog extends SwtIconComponentButtonsDialog {
    public static final int RESULT_RESET_VOID   = 1;
    public static final int RESULT_CANCEL       = 0;
    /**
     * Stays RESULT_CANCEL unless the reset button is pressed.
     */
    private             int result              = RESULT_CANCEL;

    public ResetVoidDialog(Order o, ShippingModule sm) {
        super(
            "Reset order void",
            "/com/selsavio/images/icons/log_out_32.png",
            getMessage(o),
            SwtThread.getDisplay().getActiveShell(),
            128
        );
    }

    @NotNull
    private static String getMessage(@NotNull Order o) {
        // The %s takes the account followed by a space, or nothing when the account is not set.
        // For example, account "A1" reads "account A1 it was shipped with", and an unset one reads
        // "account it was shipped with".
        String messageTemplate = "This order cannot be voided because the shipping account %sit was shipped with is not available in this installation of ReadyShipper.";
        return String.format(messageTemplate, (o.getShippedWithAccount().isSet() ? o.getShippedWithAccount() + " " : ""));
    }

    @Override
    protected void initButtons(Composite buttonComp) {
        Button voidButton;
        Button cancelButton;
        // Creation order decides which button comes first in the row, the same as in the void
        // confirmation dialog.
        if (Native.rightSideCancel) {
            voidButton = new Button(buttonComp, SWT.PUSH);
            cancelButton = new Button(buttonComp, SWT.PUSH);
        } else {
            cancelButton = new Button(buttonComp, SWT.PUSH);
            voidButton = new Button(buttonComp, SWT.PUSH);
        }

        voidButton.setText("Reset without voiding");
        cancelButton.setText("Cancel");

        RowData data = new RowData();
        //noinspection SuspiciousNameCombination
        data.width = Native.BUTTON_SML;

        // Only the cancel button gets the fixed width.
        cancelButton.setLayoutData(data);

        voidButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doResetWithoutVoidingPressed();
            }
        });

        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCancelPressed();
            }
        });

    }

    /**
     * RESULT_RESET_VOID is the value VoidingProcess checks before resetting the order.
     */
    private void doResetWithoutVoidingPressed() {
        setVisible(false);
        result = RESULT_RESET_VOID;
    }

    private void doCancelPressed() {
        setVisible(false);
        result = RESULT_CANCEL;
    }

    public int getResult() {
        return result;
    }
}
