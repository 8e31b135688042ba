/*
 * Connects an account's stored username and password to the two text fields of a
 * UsernamePasswordView. On construction it fills the fields, using an empty string when there is
 * no account or a value is null. It then saves both fields back to the account whenever either
 * field loses focus. Without an account, edits stay in the view and are never written anywhere.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.Account;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class UsernamePasswordController {

    private Account account;
    private UsernamePasswordView view;

    public UsernamePasswordController(UsernamePasswordView view) {
        this(null, view);
    }

    public UsernamePasswordController(Account account, UsernamePasswordView view) {
        this.account = account;
        this.view = view;
        // The fields are filled before the listeners are attached, so the initial setText calls
        // happen before any saving is wired up.
        this.fillInData();
        this.wireEvents();
    }

    private void fillInData() {
        view.getUsername().setText(this.getAccountUserName());
        view.getPassword().setText(this.getAccountPassword());
    }

    private void wireEvents() {
        view.getUsername().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
        view.getPassword().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent(Event e) {
                saveCredentials();
            }
        });
    }

    private void saveCredentials() {
        if (account != null) {
            // Both values are written on every focus-out, even when only one field was edited.
            account.setUsername(view.getUsername().getText());
            account.setPassword(view.getPassword().getText());
        }
    }

    @NotNull
    private String getAccountUserName() {
        if (account == null) {
            return "";
        }
        String username = account.getUsername();
        return username != null ? username : "";
    }

    @NotNull
    private String getAccountPassword() {
        if (account == null) {
            return "";
        }
        String password = account.getPassword();
        return password != null ? password : "";
    }
}
