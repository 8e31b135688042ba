/*
 * Tells the user that Flat Rate Select needs an Express 1 account and offers either to close the
 * dialog or to open the Express 1 shipping module's account settings. openIn builds and opens the
 * dialog through SwtThread.asyncExec, so it can be called from a non-UI thread and returns without
 * waiting for the dialog to close. openInMainShell does the same with the main frame's shell as
 * the parent.
 */
package com.selsavio.flatrateselect;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.flaterateselect.Express1FlatRateSelectHandler;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.plugins.PluginManager;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class Express1FlatRateDialog extends SwtIconComponentButtonsDialog implements Express1FlatRateSelectHandler {

    public Express1FlatRateDialog(Shell parentShell) {
        super(
                "Express 1 Flat Rate Select availability",
                Application.getSharedApplication().getIconPath(64),
                "Flat Rate Select is available only through SelsaVio and our partners at Express 1. To start saving with Flat Rate Select activate your free Express 1 account and call 800-399-3971 to enable your discounts.",
                parentShell,
                128
        );
    }

    @Override
    protected void initButtons(Composite buttonComp) {
        Button closeButton = new Button(buttonComp, SWT.PUSH);
        closeButton.setText("Close");

        RowData regData = new RowData();
        // Both buttons use fixed RowData widths: 80 for Close and 160 for the longer account
        // label.
        regData.width = 80;
        closeButton.setLayoutData(regData);

        closeButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                setVisible(false);
            }
        });

        Button activateAccountButton = new Button(buttonComp, SWT.PUSH);
        activateAccountButton.setText("Free Express 1 Account");

        RowData freeData = new RowData();
        freeData.width = 160;
        activateAccountButton.setLayoutData(freeData);

        activateAccountButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                // Hides the dialog first, then looks up the module by plugin ID each time the
                // button is pressed.
                setVisible(false);
                getModule().showAccountSettings();
            }
        });

        // Makes the account button the shell's default, so pressing Enter activates it rather than
        // Close.
        getShell().setDefaultButton(activateAccountButton);
    }
    
    private ShippingModule getModule() {
        // The cast is unchecked; a plugin of another type throws ClassCastException here, and a
        // null result passes through to the showAccountSettings call.
        Plugin plugin = PluginManager.getPluginById("Express 1 Shipping Module 1");
        return (ShippingModule)plugin;
    }

    /**
     * Open from a thread other than UI one
     * @param shell the parent shell
     */
    public static void openIn(final Shell shell) {
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                Express1FlatRateDialog dlg = new Express1FlatRateDialog(shell);
                // This blocks inside the UI runnable until the dialog closes, not in the thread
                // that called openIn.
                dlg.openAndWaitUntilClosed();
            }
        });
    }

    public void openInMainShell() {
        openIn(MainFrame.getShell());
    }
}
