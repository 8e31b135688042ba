/*
 * Wires an SWT form for picking an ODBC data source, entering a login and password, and choosing
 * one table from that source, then reports the chosen table to other code through a notification.
 * The constructor attaches listeners to the widgets. Choosing a source resets the table list.
 * Connect or refresh queries the source for table names. Choosing a table fetches its column
 * headers to set the status text. The getters read the live widgets while they exist and fall back
 * to cached fields once the widgets are disposed, so callers can still read the choices after the
 * form closes.
 */
package com.selsavio.odbc;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.odbc.OdbcDriverException;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceException;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ODBCSourceController {
    /**
     * Posted with the current table name as its object, which is null when no table is selected.
     */
    public final static String ODBCTableDidUpdateNotification = "ODBCTableDidUpdateNotification";

    private static Logger log = Logger.getLogger(ODBCSourceController.class);
    /**
     * Package-visible so the controller can read and set the dialog's protected widgets directly.
     */
    ODBCSourceDialog view;

    /**
     * Replaced wholesale by every table load; it starts empty so updateOdbcTables never sees null.
     */
    @NotNull
    private List<String> tables = new ArrayList<String>(0);
    /**
     * These fields hold the last values read from the widgets and are what the getters return once
     * the widgets are disposed.
     */
    private String tableName;
    private String login;
    private String password;
    /**
     * Set by refreshOdbcSources so that viewDidShow loads the system DSN list only the first time
     * the view is shown.
     */
    private boolean didLoadOdbcSources;
    private String dsn;


    public ODBCSourceController(ODBCSourceDialog view) {
        this.view = view;
        initializeView(view);
    }


    private void initializeView(ODBCSourceDialog view) {
        view.odbcCombo.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                handleOdbcComboUpdate();
            }
        });

        view.odbcRefreshButton.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                refreshOdbcSources();
            }
        });

        view.odbcConnectButton.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                refreshOdbcTables();
            }
        });

        view.odbcTableRefreshButton.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                refreshOdbcTables();
            }
        });

        view.odbcCombo.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                handleOdbcTableComboUpdate();
            }
        });

        view.odbcTableCombo.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                handleOdbcTableComboUpdate();
            }
        });

        didLoadOdbcSources = false;
    }

    /**
     * An empty column list, for example when no table is selected and getColumns returns early,
     * gives "Not ready. Found 0 columns."; any columns found give "Ready".
     */
    private void updateODBCStatusMessage() {
        List<TableColumn> headers = getColumns();
        if (null != headers) {
            if (0 == headers.size()) {
                view.odbcStatusMessageLabel.setText("Not ready. Found " + headers.size() + " columns.");
            } else {
                view.odbcStatusMessageLabel.setText("Ready. Found " + headers.size() + " columns.");
            }
        }
    }

    /**
     * Caches the table name before the lookup and the notification, so listeners get the same
     * value that getTableName later returns after disposal.
     */
    private void handleOdbcTableComboUpdate() {
        tableName = getTableName();
        updateODBCStatusMessage();
        NotificationCenter.defaultCenter().postNotification(ODBCTableDidUpdateNotification, tableName);
    }

    /**
     * Runs when the source changes. Tables from the previous DSN are cleared and locked until
     * Connect is pressed again. The final call posts the update with a null table, because the
     * table combo is now empty.
     */
    private void handleOdbcComboUpdate() {
        view.odbcTableCombo.removeAll();
        view.odbcTableCombo.setEnabled(false);
        // A selected DSN such as "Sales" gives go = true. An empty combo disables both buttons.
        boolean go = view.odbcCombo.getText().length() > 0;
        view.odbcConnectButton.setEnabled(go);
        view.odbcTableRefreshButton.setEnabled(go);
        handleOdbcTableComboUpdate();
    }

    private void refreshOdbcTables() {
        view.odbcTableCombo.setEnabled(false);
        dsn = view.odbcCombo.getText();

        // A DSN of only spaces counts as none, and dsn is cleared so the disposed-widget fallback
        // does not return it.
        if (dsn.trim().equals("")) {
            SStandardDialog.displayErrorDialog("No ODBC DSN selected.", false);
            dsn = null;
            return;
        }

        // Copied now so getLogin and getPassword still have values if the widgets are disposed
        // before the load runs.
        login = view.loginText.getText();
        password = view.passwordText.getText();

        // The worker thread only posts the load to the SWT UI thread. The table query and the
        // widget updates therefore both run on that thread, where SWT allows widget access.
        new Thread() {
            @Override public void run() {
                SwtThread.asyncExec(new Runnable() {
                    @Override public void run() {
                        tables = getTables();
                        updateOdbcTables();
                    }
                });
            }
        }.start();
    }

    /**
     * Synchronous form of the Connect action for callers already on the UI thread. It does not
     * check for a blank DSN first.
     */
    public void fillODBCTable() {
        tables = getTables();
        updateOdbcTables();
    }

    /**
     * The combo is enabled even when the load failed and the list is empty.
     * handleOdbcTableComboUpdate then refreshes the status and posts the current selection.
     */
    private void updateOdbcTables() {
        view.odbcTableCombo.setItems(tables.toArray(new String[tables.size()]));
        view.odbcTableCombo.setEnabled(true);
        handleOdbcTableComboUpdate();
    }

    /**
     * The result is also stored in the tables field, and a connection failure comes out as one of
     * the two declared exceptions.
     */
    @NotNull private List<String> getTableList(@NotNull String dsn, @Nullable String username, @Nullable String password) throws OdbcSourceException, OdbcDriverException {
        OdbcSourceAuth auth = new OdbcSourceAuth(dsn, username, password);
        return tables = OdbcSourceFactoryProvider.getInstance().getFactory().createOdbcSource(auth).getMeta().getTables();
    }


    public void refreshOdbcSources() {
        // Set before the native lookup, so a later viewDidShow does not repeat it.
        didLoadOdbcSources = true;
        ArrayList<String> sources = Native.getSystemOdbcDsnList();
        view.odbcCombo.setItems(sources.toArray(new String[0]));
        handleOdbcComboUpdate();
    }

    /**
     * The live widget wins while it exists; the cached login is only a fallback after disposal.
     */
    public String getLogin() {
        if (!view.loginText.isDisposed())
            return view.loginText.getText();
        return login;
    }

    public String getPassword() {
        if (!view.passwordText.isDisposed())
            return view.passwordText.getText();
        return password;
    }

    /**
     * An empty combo text maps to null, so callers test for null rather than for an empty string.
     */
    public String getTableName() {
        if (!view.odbcTableCombo.isDisposed())
            return view.odbcTableCombo.getText().length() > 0 ? view.odbcTableCombo.getText() : null;
        return tableName;
    }

    public String getDSN() {
        if (!view.odbcCombo.isDisposed())
            return view.odbcCombo.getText();
        return dsn;
    }

    /**
     * Returns an empty list for a missing DSN and also after an error. Errors are logged and shown
     * to the user instead of being thrown, so callers cannot tell a failure from a source with no
     * tables.
     */
    @NotNull public List<String> getTables() {
        dsn = getDSN();
        if (dsn == null || dsn.isEmpty()) {
            return new ArrayList<String>(0);
        }

        try {
            return getTableList(dsn, getLogin(), getPassword());
        }
        catch (OdbcDriverException e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog("Unable to load ODBC driver.", false);
        }
        catch (OdbcSourceException e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog("Unable to connect to the specified ODBC source.", false);
        }
        return new ArrayList<String>(0);
    }

    @NotNull public List<TableColumn> getColumns() {
        tableName = getTableName();
        dsn = getDSN();
        String username = getLogin();
        String password = getPassword();

        // Login and password are checked only for null, so empty strings still go on to a
        // connection attempt.
        if (dsn == null || dsn.isEmpty() || tableName == null || username == null || password == null) {
            return new ArrayList<TableColumn>(0);
        }

        try {
            OdbcSourceAuth auth = new OdbcSourceAuth(dsn, username, password);
            // Each call opens a fresh source through the factory. The status update therefore
            // costs a connection on every table or source change.
            return OdbcSourceFactoryProvider.getInstance().getFactory().createOdbcSource(auth).getMeta().getHeaders(tableName);
        }
        catch (OdbcDriverException e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog("Unable to load ODBC driver.", false);
        }
        catch (OdbcSourceException e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog("Unable to connect to the specified ODBC source.", false);
        }
        return new ArrayList<TableColumn>(0);
    }

    /**
     * Sets the selection without the source reset in handleOdbcComboUpdate, so restoring saved
     * settings keeps the loaded table list.
     */
    public void setODBCTableCombo(String choice) {
        SGuiUtil.select(view.odbcTableCombo, choice);
    }

    /**
     * A map saved without a login or password, as the built-in T-Hub map, leaves the field empty.
     */
    public void setPassword(String password) {
        view.passwordText.setText(password != null ? password : "");
    }

    public void setLogin(String login) {
        view.loginText.setText(login != null ? login : "");
    }

    /**
     * Unlike handleOdbcComboUpdate, this keeps the table combo's items and state and only updates
     * the two buttons.
     */
    public void setODBCCombo(String choice) {
        SGuiUtil.select(view.odbcCombo, choice);

        // enable the buttons when a DSN is chosen
        boolean go = view.odbcCombo.getText().length() > 0;
        view.odbcConnectButton.setEnabled(go);
        view.odbcTableRefreshButton.setEnabled(go);
    }

    /**
     * Defers the DSN lookup until the form is first shown, not when the controller is built.
     */
    public void viewDidShow() {
        if (!didLoadOdbcSources)
            refreshOdbcSources();
    }
}
