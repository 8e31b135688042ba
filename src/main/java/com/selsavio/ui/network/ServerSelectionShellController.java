/*
 * Runs the server selection dialog: it holds a map from server address to display name, plus a
 * list of the same addresses sorted by their string form. The combo items are added in that list's
 * order, so a combo index maps directly to a list index. initView builds the shell and wires
 * Connect, Refresh and text-change handlers. Connect stores the chosen address and name in
 * Preferences and then runs an optional callback. Refresh runs a lookup task under a progress
 * dialog and replaces the map, the list and the combo items together.
 */
package com.selsavio.ui.network;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.network.ClientConnectionWorkflow;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class ServerSelectionShellController extends ShellController {
    /**
     * Null until initView runs and again after destroyView; every handler dereferences it, so they
     * only work while the view exists.
     */
    @Nullable private ServerSelectionShell shell;
    private final Shell parentShell;

    private Map<InetAddress, String> availableServers;
    /**
     * Holds exactly the map's keys in sorted order; handleServerSelected depends on its indexes
     * matching the combo items.
     */
    private List<InetAddress> serversList;

    private Runnable serverSelectedCallback;

    public ServerSelectionShellController(Shell parentShell, Map<InetAddress, String> availableServers) {
        super(ServerSelectionShellController.class.getName());

        if (availableServers == null) {
            throw new IllegalArgumentException("Available servers should not be null!");
        }
        this.parentShell = parentShell;
        this.availableServers = Collections.unmodifiableMap(availableServers);
        this.serversList = new ArrayList<>(availableServers.keySet());
        Collections.sort(serversList, new Comparator<InetAddress>() {

            @Override
            public int compare(InetAddress first, InetAddress second) {
                return first.toString().compareTo(second.toString());
            }
        });
    }

    @Override
    protected void initView() {
        // With no parent shell the main frame's shell is used; APPLICATION_MODAL blocks input to
        // the application's other windows while the dialog is open.
        this.shell = new ServerSelectionShell(this.parentShell != null ? this.parentShell : MainFrame.getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        setView(this.shell);

        shell.connectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleServerSelected();
            }
        });

        shell.refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRefreshClicked();
            }
        });

        shell.serversCombo.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleServerModified();
            }
        });

        // Connect starts disabled; the Modify listener enables it only while the combo holds
        // non-empty text.
        shell.connectButton.setEnabled(false);
        refreshServersCombo();
    }

    @Override
    protected void destroyView() {
        this.shell.dispose();
        this.shell = null;
        setView(null);
    }

    protected void setServerSelectedCallback(Runnable serverSelectedCallback) {
        this.serverSelectedCallback = serverSelectedCallback;
    }

    /**
     * Rebuilds the items as "name (address)" and keeps the user's current text. If that text
     * equals a rebuilt item, the item is selected. If the text is empty and items exist, the first
     * item is chosen.
     */
    private void refreshServersCombo() {
        String prevText = this.shell.serversCombo.getText();
        this.shell.serversCombo.removeAll();
        // removeAll also clears the combo's text, so the saved text is put back.
        this.shell.serversCombo.setText(prevText);
        for (InetAddress server : this.serversList) {
            this.shell.serversCombo.add(this.availableServers.get(server) + String.format(" (%s)", server.getHostAddress()));
        }
        int prevIndex = this.shell.serversCombo.indexOf(prevText);
        if (prevIndex > -1) {
            this.shell.serversCombo.select(prevIndex);
        }
        if (this.shell.serversCombo.getItemCount() > 0 && this.shell.serversCombo.getText().isEmpty()) {
            this.shell.serversCombo.select(0);
        }

        // Selects the whole text, so the next keystroke replaces it rather than appending to it.
        this.shell.serversCombo.setSelection(new Point(0, this.shell.serversCombo.getText().length()));
    }

    private void handleServerModified() {
        shell.connectButton.setEnabled(!shell.serversCombo.getText().isEmpty());
    }

    /**
     * A selection index inside the list means a known server was picked. Otherwise, for example
     * index -1 after typing, the typed text is used as both the address and the name.
     */
    private void handleServerSelected() {
        int selectedServerIndex = shell.serversCombo.getSelectionIndex();
        String serverHostAddress;
        String serverName;
        if (selectedServerIndex > -1 && selectedServerIndex < serversList.size()) {
            InetAddress address = serversList.get(selectedServerIndex);
            serverHostAddress = address.getHostAddress();
            serverName = availableServers.get(address);
        } else {
            serverHostAddress = shell.serversCombo.getText();
            serverName = serverHostAddress;
        }
        // The dialog closes and the preference is stored before the callback runs, so the callback
        // can read the newly chosen server.
        close();
        Preferences.getInstance().setPreferredNetworkServer(serverHostAddress, serverName);
        if (serverSelectedCallback != null) {
            serverSelectedCallback.run();
        }

    }

    private void handleRefreshClicked() {
        ClientConnectionWorkflow.LookupServersTask lookupServersTask = new ClientConnectionWorkflow.LookupServersTask("Refreshing list of servers", 1);
        TaskProgressDialog.executeAndWait(lookupServersTask.asBackgroundTask(), true, null, false, this.shell, TaskProgressDialog.SPINNER);
        // After a cancel, the existing map, list and combo are left unchanged.
        if (lookupServersTask.wasCancelled()) {
            return;
        }

        Map<InetAddress, String> foundServers = lookupServersTask.getResult();
        // A null result is treated as no servers found: the combo loses its items but keeps the
        // typed text.
        if (foundServers == null) {
            foundServers = Collections.emptyMap();
        }
        this.availableServers = Collections.unmodifiableMap(foundServers);
        this.serversList = new ArrayList<>(this.availableServers.keySet());
        Collections.sort(this.serversList, new Comparator<InetAddress>() {

            @Override
            public int compare(InetAddress first, InetAddress second) {
                return first.toString().compareTo(second.toString());
            }
        });
        refreshServersCombo();
    }
}
