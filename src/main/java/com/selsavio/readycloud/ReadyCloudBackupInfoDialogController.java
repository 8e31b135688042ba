/*
 * Builds the ReadyCloud backup info view and binds the wizard window's two buttons to it. The Next
 * button records this machine's node ID as having seen the page and opens the ReadyCloud website.
 * The left button schedules a reminder two days ahead and moves the wizard on. Both listeners
 * write to the shared Preferences store, which later code can read to decide whether to show the
 * page again.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.network.NetworkManager;
import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.util.Native;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudBackupInfoDialogController extends ActivationWizardPageController {
    @Override
    @NotNull
    public Composite install(Composite parent) {
        final ReadyCloudBackupInfoDialog view = new ReadyCloudBackupInfoDialog(parent, SWT.NONE);
        // The Next button is enabled at once because this page has nothing the user must fill in
        // first.
        getParentController().getWindow().getNextButton().setEnabled(true);
        // Listeners are attached to the window's shared buttons, so they must be wired after the
        // view exists in the same window.
        wireEvents();
        return view;
    }

    private void wireEvents() {
        Listener nextButtonListener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                // The value stored is the node ID, not a flag, so the record is tied to the
                // machine that saw the page.
                Preferences.getInstance().setValue(RegistryKey.READYCLOUD_BACKUPINFO_DIALOG_SHOWN, NetworkManager.getNodeId());
                Native.openURL("http://www.readycloud.com");
            }
        };

        Listener leftButtonListener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                // Computes now plus two calendar days and stores it as epoch milliseconds under
                // the next-time key.
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DATE, 2);
                Date nextTime = cal.getTime();
                Preferences.getInstance().setValue(RegistryKey.READYCLOUD_BACKUPINFO_DIALOG_NEXTTIME, nextTime.getTime());
                // Advancing happens only after the reminder time has been saved.
                getParentController().showNextPage();
            }
        };
        getParentController().getWindow().getLeftButton().addListener(SWT.Selection, leftButtonListener);
        getParentController().getWindow().getNextButton().addListener(SWT.Selection, nextButtonListener);
    }
}
