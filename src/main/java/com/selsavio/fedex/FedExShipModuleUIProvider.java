package com.selsavio.fedex;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.fedex.FedExShipModule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.plugins.ShippingModuleUI;
import com.selsavio.ui.orders.OrderSelectionState;
import com.selsavio.util.gui.SStandardDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.jetbrains.annotations.NotNull;

/**
 * UI related functionality of the FedEx module: validating the shipments of the selected orders
 * and reprinting the close ship day reports the module saved.
 */
public class FedExShipModuleUIProvider extends ShippingModuleUI {
    @NotNull
    private final FedExShipModule shipModule;

    public FedExShipModuleUIProvider(@NotNull FedExShipModule shipModule) {
        super(new ShippingModuleRules());
        this.shipModule = shipModule;
    }

    /**
     * Has FedEx check the shipments of the selected orders; nothing happens when none is selected.
     */
    public void validateShipment() {
        long[] selected = OrderSelectionState.getInstance().getSelectedOrderPKs();
        if (selected.length == 0) {
            return;
        }
        // The clone gives the module its own array, apart from the one the selection state handed
        // out.
        shipModule.validateShipments(selected.clone());
    }

    /**
     * Lets the user pick saved close ship day reports and prints them with the system's printing
     * of their file type.
     */
    public void reprintCloseShipDayReports() {
        File folder = shipModule.getCloseShipDayReportsFolder();
        // list() gives null when the folder is missing or cannot be read. That case and an empty
        // folder both end with the message.
        String[] saved = folder.list();
        if (saved == null || saved.length == 0) {
            SStandardDialog.displayErrorDialog("No FedEx close ship day reports have been saved yet.");
            return;
        }
        // SWT.MULTI lets several reports be chosen at once. open() returns null when the user
        // cancels.
        FileDialog dialog = new FileDialog(MainFrame.getShell(), SWT.OPEN | SWT.MULTI);
        dialog.setText("Reprint Close Ship Day Reports");
        dialog.setFilterPath(folder.getAbsolutePath());
        dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
        if (dialog.open() == null) {
            return;
        }
        for (String name : dialog.getFileNames()) {
            // getFileNames gives bare names, so each is joined with the folder the dialog ended
            // in. That folder may differ from the one it started in.
            File report = new File(dialog.getFilterPath(), name);
            try {
                // print throws UnsupportedOperationException where the system cannot print. The
                // first failure ends the loop, so the reports after it are not printed.
                Desktop.getDesktop().print(report);
            } catch (IOException | UnsupportedOperationException e) {
                SStandardDialog.displayErrorDialog("The report " + report.getPath() + " could not be printed: " + e.getMessage());
                return;
            }
        }
    }
}
