/*
 * Shows a USPS warning before a postage shipment and acts on the answer. run stores the order and
 * blocks while the dialog is shown. It then records the choice unless the don't-show-again state
 * is set, and finally ships or holds the order according to the saved choice.
 */
package com.selsavio.usps;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.usps.CoreUspsWarningForPostageShipments;
import com.selsavio.util.gui.SMessageDialog;

import org.eclipse.swt.SWT;

public class UspsWarningForPostageShipments extends CoreUspsWarningForPostageShipments {
    public void run(Order order) {
        this.order = order;

        showDialog();

        // When isDontShowAgain() is true the saved choice is left unchanged, so an earlier answer
        // decides this shipment.
        if (!isDontShowAgain())
            setShipItSaved(isShipItSelected());

        doShipOrDontShip(isShipItSaved());
    }

    public void showDialog() {
        SwtThread.syncExec(new Runnable() {
            @Override
            public void run() {
                // The dialog id string is also the preference key read below, so the two must stay
                // identical.
                SMessageDialog warningMessage = new SMessageDialog(
                        MainFrame.getShell(),
                        "USPS Warning",
                        String.format(getPopupText(), order),
                        new String[] { "Don't Ship", "Ship It" },
                        "com.selsavio.plugins.modules.uspsapi.UspsWarningForPostageShipments.Dialog",
                        SWT.ICON_WARNING,
                        false
                );
                int result = warningMessage.open();
                // Button indices follow the label array, so 1 means "Ship It" and 0 means "Don't
                // Ship".
                shipItSelected = (result == 1);
                // A result of -1 is read as "don't show again" only when that option is stored;
                // closing the dialog also gives -1 and then counts as "Don't Ship".
                isDontShowAgain = (result == -1) && Boolean.TRUE.equals(Preferences.getInstance().getDialogOption(
                        "com.selsavio.plugins.modules.uspsapi.UspsWarningForPostageShipments.Dialog"));
            }
        });
    }
}
