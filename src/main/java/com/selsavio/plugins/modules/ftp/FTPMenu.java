/*
 * Builds the "Export by FTP" cascade menu with All Shipped, Selected and Settings items. Both
 * export items fetch order ids from ModuleProgramInterface and stop with an error box when there
 * are none. Otherwise they pass the ids to selectFileAndExport, which makes sure FTP settings
 * exist and then opens the export dialog on a new ExportOptions. Settings opens the FTP settings
 * dialog.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.orders.AccessException;
import com.selsavio.plugins.ModuleProgramInterface;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class FTPMenu {
    private static Logger log = Logger.getLogger(FTPMenu.class);
    private final Shell shell;

    private final Menu menu;
    private final MenuItem allShipped;
    private final MenuItem selected;
    private final MenuItem settings;

    private final FTPPlugin module;

    public FTPMenu(Menu parent, FTPPlugin module) {
        shell = parent.getShell();

        // The cascade item goes into the parent menu, and its drop-down is created on the parent's
        // shell.
        MenuItem rootItem = new MenuItem(parent, SWT.CASCADE);
        rootItem.setText("Export by FTP");
        menu = new Menu(shell, SWT.DROP_DOWN);
        rootItem.setMenu(menu);

        allShipped = new MenuItem(menu, SWT.PUSH);
        allShipped.setText("All Shipped");
        allShipped.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doAllShipped();
            }
        });

        selected = new MenuItem(menu, SWT.PUSH);
        selected.setText("Selected");
        selected.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSelected();
            }
        });

        new MenuItem(menu, SWT.SEPARATOR);

        settings = new MenuItem(menu, SWT.PUSH);
        settings.setText("Settings");
        settings.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doSettings();
            }
        });

        allShipped.setEnabled(true);
        selected.setEnabled(true);
        settings.setEnabled(true);

        // module is stored last; the listeners above only read it when an item is clicked, after
        // construction has finished.
        this.module = module;
    }

    public Menu getMenu() {
        return menu;
    }

    @Nullable
    private File selectLocalFile() {
        FileDialog dlg = new FileDialog(MainFrame.getShell(), SWT.SAVE);
        dlg.setText("Select Local CSV Save Location...");
        dlg.setFilterNames(new String[] { "Comma Separated Value Files (*.csv)" });
        dlg.setFilterExtensions(new String[] { "*.csv" });
        // open returns null when the user cancels, and this method passes that on as null.
        String filename = dlg.open();
        if (filename == null) {
            return null;
        }

        // Appends the extension when it is missing, so "orders" becomes "orders.csv".
        if (!filename.endsWith(".csv")) {
            filename += ".csv";
        }

        return new File(filename);
    }

    private void selectFileAndExport(long[] ordersToExport) {
        // With no host saved, the user gets the settings dialog first.
        if (!FTPSettings.isConfigured()) {
            doSettings();
            
        }

        // Checked again so that leaving the settings without a host ends the export quietly.
        if (!FTPSettings.isConfigured()) {
            return;
        }

        ExportOptions whatToExport = new ExportOptions(ordersToExport);
        ExportDialogController c = new ExportDialogController(module, MainFrame.getShell());
        // Options must be set before showing, because every one of the dialog's handlers reads
        // them.
        c.setExportOptions(whatToExport);
        c.setVisible(true);
    }

    private void doAllShipped() {
        long[] all;
        try {
            all = ModuleProgramInterface.getInstance().getAllShippedOrders();
        } catch (AccessException e1) {
            log.error(e1, e1);
            // An access failure is logged and then turned into an AssertionError, so the menu
            // action ends with an unchecked error instead of a message.
            throw new AssertionError(e1.getMessage());
        }

        if (all.length == 0) {
            MessageBox m = new MessageBox(shell, SWT.OK| SWT.ICON_ERROR);
            m.setMessage("No orders to export.");
            m.setText("Error");
            m.open();
            return;
        }

        selectFileAndExport(all);

    }

    private void doSelected() {
        long[] selectedOrders = null;
        try {
            selectedOrders = ModuleProgramInterface.getInstance().getSelectedOrders();
        } catch (AccessException e1) {
            log.error(e1, e1);
            throw new AssertionError(e1.getMessage());
        }

        // Never null here: the call either returned an array or the catch threw.
        if (selectedOrders.length == 0) {
            MessageBox m = new MessageBox(shell, SWT.OK| SWT.ICON_ERROR);
            m.setMessage("No orders to export.");
            m.setText("Error");
            m.open();
            return;
        }

        selectFileAndExport(selectedOrders);

    }

    private void doSettings() {
        try {

            FTPSettingsDialog w = new FTPSettingsDialog(MainFrame.getShell());
            w.open();

        } catch (Exception e) {
            // Errors opening the settings dialog are only logged, so the second check in
            // selectFileAndExport still decides whether to go on.
            log.error(e, e);
        }
    }

}
