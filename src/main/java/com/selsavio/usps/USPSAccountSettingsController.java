/*
 * Edits a USPS account's alias and its module's daily ship time through a settings view that is
 * built on first use. createView builds the view once, copies the current values into it, and then
 * attaches listeners. After that, every edit, selection, focus loss or reset calls saveSettings,
 * which writes both the alias and the ship time back together.
 */
package com.selsavio.usps;

import com.selsavio.cordage.usps.USPSAccount;
import com.selsavio.cordage.usps.USPSShipModule;
import com.selsavio.registration.accounts.AccountSettingsController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class USPSAccountSettingsController extends AccountSettingsController<USPSAccount> {
    private USPSShipModule module;
    private USPSAccountSettingsView view;

    public USPSAccountSettingsController(@NotNull USPSAccount account) {
        super(account);
        // The account's module must be a USPSShipModule, or construction fails with
        // ClassCastException.
        module = (USPSShipModule) account.getModule();
    }

    @Override
    public Composite createView(Composite parent) {
        // Only the first call builds the view; later calls return that same view and ignore the
        // parent they are given.
        if (view == null) {
            view = new USPSAccountSettingsView(parent, SWT.NONE);
            // Filling comes before wiring because Text.setText raises SWT.Modify; if the listeners
            // were already attached, that event would run saveSettings while the ship time editor
            // still held its initial value, and that value would be written to the module.
            fillInData();
            wireEvents();
        }

        return view;
    }

    private void saveSettings() {
        account.setName(view.getAccountNameText().getText());
        module.setDailyShipTime(view.getDailyShipTimeEditor().getValue());
    }

    private void fillInData() {
        view.getAccountNameText().setText(account.getEffectiveName());
        view.getDailyShipTimeEditor().setValue(module.getDailyShipTime());
    }

    private void wireEvents() {
        view.getResetDailyShipTime().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doResetDailyShipTime();
            }
        });

        view.getDailyShipTimeEditor().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });

        view.getDailyShipTimeEditor().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                saveSettings();
            }
        });

        view.getDailyShipTimeEditor().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });

        view.getAccountNameText().addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveSettings();
            }
        });
    }

    private void doResetDailyShipTime() {
        // Focus moves to the editor before the default is set, so the FocusOut listener saves the
        // reset value when focus later leaves the editor.
        view.getDailyShipTimeEditor().forceFocus();
        view.getDailyShipTimeEditor().setValue(module.getDefaultDailyShipTime());
    }
}
