/*
 * Drives the password dialog. initView builds the shell, enables Connect only while the field is
 * non-empty, and wires both buttons. Connect stores the password in Preferences and then closes,
 * while Cancel just closes.
 */
package com.selsavio.ui.network;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class NetworkPasswordShellController extends ShellController {

    @Nullable private NetworkPasswordShell shell;
    private final Shell parentShell;

    public NetworkPasswordShellController(Shell parentShell) {
        super(NetworkPasswordShellController.class.getName());
        this.parentShell = parentShell;
    }

    @Override
    protected void initView() {
        // Without a given parent the dialog attaches to the main frame's shell; APPLICATION_MODAL
        // blocks input to other windows while it is open.
        shell = new NetworkPasswordShell(parentShell != null ? parentShell : MainFrame.getShell(),
                SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER | SWT.TITLE);
        setView(shell);

        shell.passwordText.setFocus();
        // The field starts empty, so Connect starts disabled until the first Modify event.
        shell.okButton.setEnabled(false);

        shell.passwordText.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handlePasswordModified();
            }
        });

        shell.cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        });

        shell.okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleOk();
            }
        });
    }

    @Override
    protected void destroyView() {
        // Disposing the shell disposes its child widgets too; both references are cleared so the
        // next initView builds a new shell.
        shell.dispose();
        shell = null;
        setView(null);
    }

    private void handlePasswordModified() {
        shell.okButton.setEnabled(!shell.passwordText.getText().isEmpty());
    }

    private void handleOk() {
        String password = shell.passwordText.getText();
        // An empty field leaves the stored password unchanged but still closes the dialog.
        if (!password.isEmpty()) {
            Preferences.getInstance().setNetworkClientsPassword(password);
        }
        close();
    }
}
