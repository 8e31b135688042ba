/*
 * A single shared controller adapts the export-map editor for ODBC targets. In the right-hand
 * table, column 0 holds each chosen export field and column 1 holds the database column picked for
 * it from a read-only combo. The connection settings (database name, username, password and table
 * name) are kept in public fields. They are filled either by the picking controller or by setMap,
 * which also reloads the column list from the source. createMapCopyFromView writes the settings
 * back into a map's ODBC settings with the ODBC flag set, and checkBeforeSave rejects the view
 * while any row lacks a column.
 */
package com.selsavio.ui.exportodbc;

import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.exportmap.ExportMapEditViewController;
import com.selsavio.util.gui.SStandardDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user map export fields to the columns of an ODBC table.
 */

public class ExportODBCMapEditViewController extends ExportMapEditViewController {
    /**
     * Created lazily by getInstance under the class lock, so every caller shares one controller
     * and its settings.
     */
    @Nullable
    private static ExportODBCMapEditViewController instance = null;
    /**
     * Column choices for the combo; null yields an empty combo. setODBCTableColumns stores a copy,
     * while setMap stores the list returned by the source.
     */
    public List<TableColumn> odbcColumns;

    /**
     * Private, so getInstance is the only way to obtain the controller.
     */
    private ExportODBCMapEditViewController() {
        super("com.selsavio.ui.exporttrackingsetting.ExportTrackingSettingsController");
    }

    /**
     * Connection settings start empty and are assigned by setMap or by PickODBCController before
     * the editor is shown.
     */
    public String databasename = "";
    public String username = "";
    public String password = "";
    public String tablename = "";

    @Override
    protected void initView() {
        super.initView();

        // The advanced format group is hidden here, and a mouse-up on the right table opens the
        // column combo for the selected row.
        view.getGrpAdvancedFormatOptions().setVisible(false);
        view.getRightListTable().addListener(SWT.MouseUp, new Listener() {
            @Override
            public void handleEvent(Event e) {
                doCellEdit(e);
            }
        });
    }

    /**
     * Synchronization keeps two threads from each creating an instance on first use.
     */
    public static synchronized ExportODBCMapEditViewController getInstance() {
        if (instance == null) {
            instance = new ExportODBCMapEditViewController();
        }
        return instance;
    }

    public void setODBCTableColumns(@NotNull List<TableColumn> vals) {
        // The copy keeps later changes to the caller's list out of the combo choices.
        this.odbcColumns = new ArrayList<TableColumn>(vals);
    }

    @Override
    protected void doCellEdit(Event event) {
        int col;
        // Any editor still open is disposed before a new combo is created.
        doCellEditorDispose();

        TableItem[] itemArray = view.getRightListTable().getSelection();
        if (itemArray == null || itemArray.length == 0) {
            return;
        }

        Point point = new Point(event.x, event.y);

        // Only the first selected row is edited.
        TableItem item = view.getRightListTable().getSelection()[0];
        col = -1;
        // Finds the cell whose bounds contain the click; a click outside every cell leaves col at
        // -1, and the method returns.
        for (int j = 0; j < view.getRightListTable().getColumnCount(); j++) {
            if (item.getBounds(j).contains(point)) {
                col = j;
            }
        }

        if (col == -1) {
            return;
        }

        // Whichever cell was clicked, the edit goes to column 1, the mapped database column.
        col = 1;

        String[] choices = new String[]{};
        if (null != this.odbcColumns) {
            // Each column is converted to a string to form one combo entry; with no columns the
            // combo has no entries.
            choices = CoreUtil.toString(odbcColumns.toArray(new Object[]{}));
        }

        ComboBoxCellEditor combo = new ComboBoxCellEditor(view.getRightListTable(), choices, SWT.DROP_DOWN | SWT.READ_ONLY);
        editor.grabHorizontal = true;
        // The combo is laid over column 1 of the row at full cell width, and the column index is
        // stored on the control for doCellEditUpdate to read back.
        editor.setEditor(combo.getControl(), item, 1);
        combo.getControl().setData(Integer.valueOf(col));

        combo.setFocus();
        // Choosing an entry writes it into the row straight away.
        combo.getControl().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                doCellEditUpdate(e);
            }
        });
    }

    @Override
    protected void transferListItemsLeftToRight(org.eclipse.swt.widgets.List fromList) {
        int[] selectedIndices;
        String[] selectedFields;
        selectedFields = fromList.getSelection();
        selectedIndices = fromList.getSelectionIndices();
        if (selectedFields.length == 0) {
            SStandardDialog.displayMessageDialog("No Field selected.", false);
            return;
        }

        // Each selected field becomes a new row with an empty mapping cell, appended in selection
        // order, for example fields A and B give rows A and B with column 1 blank.
        for (int step = 0; step < selectedFields.length; step++) {
            TableItem item;
            item = new TableItem(view.getRightListTable(), SWT.NONE);
            item.setText(new String[]{selectedFields[step], ""});
            item.setData(item);
        }

        // remove from left
        fromList.remove(selectedIndices);
    }

    @Override
    protected void doCellEditUpdate(Event event) {
        CCombo combo = (CCombo) this.editor.getEditor();
        // Reads the column index stored by doCellEdit; with no selection the first entry is used.
        int col = (Integer) combo.getData();

        String text = combo.getItem(combo.getSelectionIndex() != -1 ? combo.getSelectionIndex() : 0);
        TableItem item = this.editor.getItem();
        item.setText(col, text);
    }

    @Override
    public void setMap(ExportOrderMap map) {
        // The four settings are read from the map and cast to String before the source is opened
        // with them.
        this.databasename = (String) map.odbcSetting.get(ExportOrderMap.OdbcSettings.DATABASE_NAME);
        this.username = (String) map.odbcSetting.get(ExportOrderMap.OdbcSettings.USERNAME);
        this.password = (String) map.odbcSetting.get(ExportOrderMap.OdbcSettings.PASSWORD);
        this.tablename = (String) map.odbcSetting.get(ExportOrderMap.OdbcSettings.TABLE_NAME);
        // If the table cannot be opened, the stack trace is printed and odbcColumns is cleared,
        // so the editor then offers no choices. The source is closed once its columns are read.
        OdbcSource odbcSource = null;
        try {
            OdbcSourceAuth auth = new OdbcSourceAuth(databasename, username, password);
            odbcSource = OdbcSourceFactoryProvider.getInstance().getFactory()
                    .createOdbcSource(auth, tablename);
            odbcSource.open();
            this.odbcColumns = odbcSource.getColumns();
        } catch (Exception ex) {
            this.odbcColumns = null;
            ex.printStackTrace();
        } finally {
            if (odbcSource != null) {
                odbcSource.close();
            }
        }
        // The base map is applied only after odbcColumns has been refreshed.
        super.setMap(map);
    }

    @Override
    protected boolean checkBeforeSave() {
        if (!super.checkBeforeSave()) {
            return false;
        }
        // A row with empty column 1 fails the check, for example an unmapped OrderID row shows a
        // warning naming OrderID and returns false.
        for (TableItem item : view.getRightListTable().getItems()) {
            if (item.getText(1) == null || "".equals(item.getText(1))) {
                SStandardDialog.displayWarningDialog("Please mapped the " + item.getText(0) + " field", false);
                return false;
            }
        }
        return true;
    }

    @Override
    protected ExportOrderMap createMapCopyFromView() {
        ExportOrderMap aCopy = super.createMapCopyFromView();
        // The base copy is taken first, then the ODBC settings are added to it.
        setOdbcSettingsFromView(aCopy);
        return aCopy;
    }

    private void setOdbcSettingsFromView(ExportOrderMap aCopy) {
        // The flag is stored as the string "true".
        aCopy.odbcSetting.put(ExportOrderMap.OdbcSettings.IS_ODBC, Boolean.toString(Boolean.TRUE));
        aCopy.odbcSetting.put(ExportOrderMap.OdbcSettings.DATABASE_NAME, this.databasename);
        aCopy.odbcSetting.put(ExportOrderMap.OdbcSettings.USERNAME, this.username);
        aCopy.odbcSetting.put(ExportOrderMap.OdbcSettings.PASSWORD, this.password);
        aCopy.odbcSetting.put(ExportOrderMap.OdbcSettings.TABLE_NAME, this.tablename);
    }
}
