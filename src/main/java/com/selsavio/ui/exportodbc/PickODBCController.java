/*
 * Drives the window where the user picks an ODBC source and table before mapping fields. getView
 * builds the window on its first call and subscribes to table-update notifications. Those
 * notifications arrive through handleOdbcTableComboUpdateSwt, which defers to the SWT thread and
 * enables Next only while a table name is chosen. Next hides the window, copies the chosen columns
 * and connection settings into the shared map editor, and then shows that editor.
 */
package com.selsavio.ui.exportodbc;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.odbc.ODBCSourceController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class PickODBCController {

    private static Logger log = Logger.getLogger(PickODBCController.class);
    private static Logger trace = Logger.getLogger("trace");
    /**
     * Created in initializeView from the window's source dialog, so it stays unset until getView
     * first runs.
     */
    @NotNull
    ODBCSourceController handleODBCSource;

    public Shell getView(Shell parent) {
        if (view == null) {
            initializeView(parent);
        }

        // The observer is registered on every call to getView, not only the first.
        NotificationCenter.defaultCenter().addObserver(this, "handleOdbcTableComboUpdateSwt", "ODBCTableDidUpdateNotification", null);
        return view;
    }

    private void initializeView(Shell parent) {
        view = new PickODBCSourceComposite(parent, SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);

        view.nextButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleNextClicked();
            }
        });
        view.cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleCancelClicked();
            }
        });

        this.handleODBCSource = new ODBCSourceController(view.odbcDialog);
    }

    private void handleCancelClicked() {
        // The window is hidden rather than disposed, so a later getView reuses it.
        if (!view.isDisposed()) {
            view.setVisible(false);
        }
    }

    private void handleNextClicked() {
        if (!view.isDisposed()) {
            view.setVisible(false);
        }

        // All settings are copied into the editor before it becomes visible.
        ExportODBCMapEditViewController.getInstance().setODBCTableColumns(handleODBCSource.getColumns());
        ExportODBCMapEditViewController.getInstance().databasename = handleODBCSource.getDSN();
        ExportODBCMapEditViewController.getInstance().username = handleODBCSource.getLogin();
        ExportODBCMapEditViewController.getInstance().password = handleODBCSource.getPassword();
        ExportODBCMapEditViewController.getInstance().tablename = handleODBCSource.getTableName();

        ExportODBCMapEditViewController.getInstance().setVisible(true);
    }

    @CallbackTarget
    public void handleOdbcTableComboUpdateSwt() {
        // Widget access is queued onto the SWT thread through SwtThread.asyncExec.
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                handleOdbcTableComboUpdate();
            }
        });
    }

    @CallbackTarget
    public void handleOdbcTableComboUpdate() {
        if (view.isDisposed()) {
            return;
        }

        String tableName = handleODBCSource.getTableName();
        // A null or empty table name disables Next.
        if (tableName != null && !"".equals(tableName)) {
            view.nextButton.setEnabled(true);
        } else {
            view.nextButton.setEnabled(false);
        }
    }

    /**
     * Stays null until initializeView creates the window.
     */
    PickODBCSourceComposite view;
}
