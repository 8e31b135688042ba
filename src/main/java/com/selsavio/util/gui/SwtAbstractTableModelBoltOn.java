/*
 * Binds an SWT Table in virtual mode to a SemiAbstractTableModel, filling rows on demand and
 * keeping the widget in step with the model's change events. Model events arrive through a
 * TableModelListener and are deferred via SwtThread.asyncExec into handlers that rebuild columns,
 * reset the item count, or clear, insert or remove single rows. SetData requests are served by
 * TableRowLoaderTask objects that read a whole row from the model and apply it inside
 * SwtThread.syncExec; pending loaders for rows that have scrolled away are cancelled from the
 * shared, synchronized updaterTasks list. Column choice and sort state are saved in Preferences
 * under the bolt-on's name, and a TableCursor with a ControlEditor supports cell editing, deletion
 * and keyboard navigation.
 */
package com.selsavio.util.gui;

import com.google.common.base.Preconditions;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.SRange;
import com.selsavio.cordage.util.SortState;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.db.Database;
import com.selsavio.model.SemiAbstractTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class to turn a normal Table into
 * a folio table using a {@link SemiAbstractTableModel}
 */
public class SwtAbstractTableModelBoltOn {

    /**
     * Receives a trace message each time the table structure is rebuilt.
     */
    private final Logger trace = Logger.getLogger("trace");

    /**
     * Key under which active columns and sort state are stored in Preferences; when null, column
     * state is neither saved nor restored.
     */
    private final String name;
    @NotNull
    private final Table table;
    @NotNull
    private final SemiAbstractTableModel model;

    /**
     * Only created when the bolt-on is editable, so it stays null for read-only tables and
     * deactivateCellEditor checks for that.
     */
    private ControlEditor controlEditor;
    /**
     * Set when an editor is opened and cleared once its value has been saved on deactivation.
     */
    private TableCellEditorController tableCellEditorController;
    @NotNull
    private final TableCursor cursor;
    /**
     * One shared listener, attached to every column resetTable creates, so header clicks all go to
     * handleColumnHeaderClick.
     */
    @NotNull
    private final Listener sortCallback;
    // optional callbacks
    private Runnable deletionCallback;
    /**
     * Runs after a structure rebuild and after full data refreshes that are not appearance-only.
     */
    private Runnable reloadedCallback;

    /**
     * Set by Ctrl or Command key-down and cleared on key-up; a header click made while it is true
     * adds a sort column instead of starting a new sort.
     */
    private boolean ctrlOrCommandPressed;

    /**
     * Column indexes clicked in the current multi-sort sequence; replaced by a fresh list on any
     * click made without Ctrl or Command.
     */
    @NotNull
    private List<Integer> sortColumnIndexesList = new ArrayList<Integer>();
    // table cell updaters
    private final List<TableRowLoaderTask> updaterTasks  = new ArrayList<TableRowLoaderTask>();

    /**
     * Delegates with editable set to true, so the cursor, cell editor and editing listeners are
     * installed.
     */
    public SwtAbstractTableModelBoltOn(String name, @NotNull final Table table, @NotNull final SemiAbstractTableModel model) {
        this(name, table, model, true);
    }

    /**
     * Turn the table into a folio model table.
     *
     * @param table The table that is to become folio.
     * @param model The folio model that feeds the table.
     * @param editable true to allow cells to be editable
     */
    public SwtAbstractTableModelBoltOn(String name, @NotNull final Table table, @NotNull final SemiAbstractTableModel model, boolean editable) {
        // The fields are assigned first because restoreActiveColumns and
        // handleTableStructureChanged below read name, model and table.
        this.name = name;
        this.table = table;
        this.model = model;

        // Named reference to this instance for use inside the anonymous model listener's deferred
        // runnables.
        final SwtAbstractTableModelBoltOn self = this;
        this.sortCallback = new Listener() { @Override
            public void handleEvent(@NotNull Event event) { handleColumnHeaderClick(event);
        } };

        // register listeners
        table.addListener(SWT.SetData, new Listener() { @Override
            public void handleEvent(@NotNull Event e) { handleTableSetData(e); } });
        // Handles Delete, Home, End and the Ctrl or Command flag whether or not the table is
        // editable.
        table.addListener(SWT.KeyDown, new Listener() { @Override
            public void handleEvent(@NotNull Event e) { handleTableKeyDown(e); } });
        // Clears the modifier flag and handles select-all; a second KeyUp listener is added
        // further down only for editable tables.
        table.addListener(SWT.KeyUp  , new Listener() { @Override
            public void handleEvent(@NotNull Event e) { handleTableKeyUp2(e);  } });

        // get existing state on shape of table
        restoreActiveColumns();

        // Runs only while the application is up and the database is running; every branch hands
        // its work to SwtThread.asyncExec so the widget is touched from there, never directly from
        // the notifier.
        model.addTableModelListener(new TableModelListener() { @Override
                                    public void tableChanged(@NotNull final TableModelEvent e) {
            // Events that arrive during shutdown or with the database stopped are dropped without
            // touching the widget.
            if (Application.inShutDownState() || !Database.isRunning()) {
                return;
            } else if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                SwtThread.asyncExec(new Runnable() { @Override
                    public void run() { self.handleTableStructureChanged(); } });
            } else {
                // Only an event whose first and last rows are the same non-negative index is
                // treated as a single row change; every other range falls through to a full
                // refresh.
                if (e.getFirstRow() == e.getLastRow() && e.getFirstRow() >= 0) {
                    // Copied into a final local so the deferred runnable uses the index as it was
                    // when the event fired.
                    final int row = e.getFirstRow();
                    SwtThread.asyncExec(new Runnable() { @Override
                        public void run() {
                            // Dispatches on the event type: DELETE removes the item, INSERT grows
                            // and shifts the table, anything else just clears that row so it is
                            // reloaded.
                            if (e.getType() == TableModelEvent.DELETE) {
                                self.handleTableRowDeleted(row);
                            } else if (e.getType() == TableModelEvent.INSERT) {
                                self.handleTableRowInserted(row);
                            } else {
                                self.handleTableRowChanged(row);
                            }
                        } });
                } else {
                    SwtThread.asyncExec(new Runnable() { @Override
                        public void run() {
                            // Plain TableModelEvents count as real data reloads; only an
                            // OrdersTableModelEvent can mark the change as appearance-only, which
                            // suppresses the reload callback.
                            boolean onlyAppearanceChange = false;
                            if (e instanceof OrdersTableModelEvent) {
                                onlyAppearanceChange = ((OrdersTableModelEvent) e).isOnlyAppearanceChange();
                            }
                            self.handleTableChanged(onlyAppearanceChange);
                        } });
                }
            }
        } });

        // Builds the columns and item count once at start-up, using any column set restored above.
        handleTableStructureChanged();

        // Created after the columns exist; for read-only tables the cursor is still created but
        // hidden.
        cursor = new STableCursor(table, SWT.NONE);
        // Editing hooks: selecting a cell closes and saves any open editor, default selection or a
        // plain left click opens a new one.
        if (editable) {
            cursor.addSelectionListener(new SelectionAdapter() { @Override
                public void widgetSelected(SelectionEvent e) {
                deactivateCellEditor();
                handleCursorSelection();
            } });
            cursor.addListener(SWT.DefaultSelection, new Listener() { @Override
                public void handleEvent(Event e) {
                handleCursorDefaultSelection();
            } });
            cursor.addListener(SWT.MouseDown, new Listener() { @Override
                public void handleEvent(@NotNull Event e) {
                handleCursorMouseDown(e);
            } });
            cursor.addListener(SWT.KeyDown, new Listener() { @Override
                public void handleEvent(@NotNull Event e) {
                handleCursorKeyDown(e);
            } });
            // A second KeyUp handler, present only when editable, that brings the hidden cursor
            // back after key navigation.
            table.addListener(SWT.KeyUp, new Listener() { @Override
                public void handleEvent(@NotNull Event e) {
                handleTableKeyUp(e);
            } });
            // The editor fills the cursor's cell in both directions but is kept at least 50 pixels
            // wide.
            controlEditor = new ControlEditor(cursor);
            controlEditor.grabHorizontal = true;
            controlEditor.grabVertical = true;
            controlEditor.minimumWidth = 50;
        } else {
            cursor.setVisible(false);
        }

        // Left and right arrows move the cursor one column at a time within the current row,
        // clamped to the first and last column; doit is set to false so SWT's own traversal does
        // not also act.
        cursor.addTraverseListener(new TraverseListener() {
            @Override public void keyTraversed(@NotNull TraverseEvent e) {
                // Without a current row there is nothing to move, so the key gets its default
                // handling.
                if (cursor.getRow() == null) {
                    return;
                }

                switch(e.detail) {
                    case SWT.TRAVERSE_ARROW_PREVIOUS:
                        cursor.setSelection(cursor.getRow(), Math.max(0, cursor.getColumn() - 1));
                        e.doit = false;
                        break;
                    case SWT.TRAVERSE_ARROW_NEXT:
                        cursor.setSelection(cursor.getRow(), Math.min(table.getColumnCount() - 1, cursor.getColumn() + 1));
                        e.doit = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Save the active column details
     */
    private void saveActiveColumns() {
        // make sure bolton has a name
        if (name == null) return;

        // Each active column is stored under its column name, or under its description when the
        // name is null or empty, so columns without a name can still be matched on restore.
        ArrayList<String> defColumns = new ArrayList<String>();
        for (SemiAbstractTableColumn column : model.getActiveColumns()) {
            String columnName = column.getColumnName();
            if (columnName == null || columnName.isEmpty()) columnName = column.getColumnDescription();
            defColumns.add(columnName);
        }
        // The stored value is cast without checking, so this relies on Preferences returning a map
        // for this key.
        @SuppressWarnings({ "unchecked" })
        HashMap<String, ArrayList<String>> boltStates = (HashMap<String, ArrayList<String>>) Preferences.get(RegistryKey.SWT_ABSTRACT_TABLE_STATE_COLUMNS);
        // Overwrites any earlier entry for this bolt-on's name, leaving other tables' entries in
        // the shared map unchanged.
        boltStates.put(name, defColumns);
        Preferences.put(RegistryKey.SWT_ABSTRACT_TABLE_STATE_COLUMNS, boltStates);
    }


    /**
     * Restore the columns if any exist
     */
    private void restoreActiveColumns() {
        // make sure bolton has a name at least
        if (name == null) return;
        // Reads the same shared map that saveActiveColumns writes, keyed by this bolt-on's name.
        @SuppressWarnings({ "unchecked" })
        HashMap<String, ArrayList<String>> boltStates = (HashMap<String, ArrayList<String>>) Preferences.get(RegistryKey.SWT_ABSTRACT_TABLE_STATE_COLUMNS);
        // is there a saved state for the table?
        if (!boltStates.containsKey(name)) return;

        // get the columns as a list of names
        ArrayList<String> defColumns = boltStates.get(name);
        // Filled in the order of the model's available columns, not in the saved order; a column
        // appears once for each saved entry it matches.
        ArrayList<SemiAbstractTableColumn> selected = new ArrayList<SemiAbstractTableColumn>();

        // lookup the names in the available list and add them to the selected list
        for (SemiAbstractTableColumn column : model.getAvailableColumns()) {
            String columnName = column.getColumnName();
            if (columnName == null || columnName.isEmpty()) columnName = column.getColumnDescription();
            for (String defColumn : defColumns) {
                // A column matches when its computed name equals a saved entry, or when the saved
                // entry is empty and the raw column name is the empty string; for example a saved
                // list of "Price" and "" picks the column named "Price" and any column whose name
                // is "".
                if (defColumn.isEmpty() && "".equals(column.getColumnName()) || columnName.equals(defColumn))
                    selected.add(column);
            }
        }

        // tell the model about the columns
        model.setActiveColumns(selected.toArray(new SemiAbstractTableColumn[selected.size()]));
    }

    /**
     * Any open cell editor is closed and saved first, because the sort below clears and reloads
     * all rows.
     */
    private void handleColumnHeaderClick(@NotNull final Event e) {
        deactivateCellEditor();
        // The table's current sort column and direction are read before changing anything, so a
        // second click on the same header can reverse the order.
        TableColumn sortColumn = table.getSortColumn();
        TableColumn currentColumn = (TableColumn) e.widget;
        int index = table.indexOf(currentColumn);
        int dir = table.getSortDirection();

        // Without Ctrl or Command the click starts a new single-column sort; with it, the index
        // joins the existing sequence.
        if (!ctrlOrCommandPressed)
            sortColumnIndexesList = new ArrayList<Integer>();
        sortColumnIndexesList.add(index);

        if (!model.isColumnSortable(index))
            return;

        // Single sort: clicking the current sort column flips its direction, clicking another
        // column starts it DOWN; in a multi-sort sequence the table's current direction is passed
        // on unchanged.
        if (sortColumnIndexesList.size() == 1) {
            // Using single-column sorting
            if (sortColumn == currentColumn) {
                dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
            } else {
                dir = SWT.DOWN;
            }
        }
        // The new state is saved first, because instructModelSortColumn reads the sort order back
        // from Preferences rather than from these locals.
        setSortOrderSetting(name, sortColumnIndexesList, dir);
        instructModelSortColumn();
    }

    public void setDeletionCallback(Runnable callback) {
        deletionCallback = callback;
    }

    public void setOnReloadCallback(Runnable callback) {
        this.reloadedCallback = callback;
    }

    /**
     * Records a header click in the persisted per-table sort list; columnIndexes must not be
     * empty, since its last element is the column just clicked.
     */
    @SuppressWarnings({ "unchecked" })
    public static void setSortOrderSetting(String tableName, @NotNull List<Integer> columnIndexes, int direction) {
        // A ClassCastException on the stored value makes this start again from a new map holding a
        // single UP sort on column 0 for this table.
        HashMap<String, List<SortState>> sortStates;
        try {
            sortStates = (HashMap<String, List<SortState>>) Preferences.get(RegistryKey.SWT_ABSTRACT_TABLE_STATE_SORT);
        } catch (ClassCastException cce) {
            // reset old state list
            sortStates = new HashMap<String, List<SortState>>();
            List<SortState> statesList = new ArrayList<SortState>();
            SortState sortState = new SortState();
            sortState.columnindex = 0;
            sortState.direction = SWT.UP;
            statesList.add(sortState);
            sortStates.put(tableName, statesList);
        }

        // A table with no stored list starts from an empty one.
        List<SortState> statesList = sortStates.get(tableName);
        if(statesList == null)
            statesList = new ArrayList<SortState>();

        int sz = columnIndexes.size();
        // reverse direction if already exists
        SortState sortState = new SortState();
        sortState.columnindex = columnIndexes.get(sz - 1);
        sortState.direction = direction;

        SortState reversedSortState = new SortState();
        reversedSortState.columnindex = columnIndexes.get(sz - 1);
        reversedSortState.direction = direction == SWT.UP ? SWT.DOWN : SWT.UP;

        // One click means a plain sort: the list is replaced by that single column and direction,
        // e.g. clicks [3] with DOWN store just {3, DOWN}.
        if (sz == 1) {
            statesList = new ArrayList<SortState>();
            statesList.add(sortState);
        }
        else if (columnIndexes.get(sz - 1).equals(columnIndexes.get(0))) {
            // just flip the primary sort direction
            sortState = statesList.get(0);
            // This path reads element 0, so it expects the stored list for this table to hold at
            // least one entry.
            sortState.direction = sortState.direction == SWT.UP ? SWT.DOWN : SWT.UP;
            statesList.set(0, sortState);
        }
        else {
            // check to see if statesList already contains a swt sort state, if so, reverse its direction
            if (statesList.indexOf(sortState) > -1) {
                int idx = statesList.indexOf(sortState);
                sortState = statesList.get(idx);
                sortState.direction = sortState.direction == SWT.UP ? SWT.DOWN : SWT.UP;
                statesList.set(idx, sortState);
            }
            else if (statesList.indexOf(reversedSortState) > -1) {
                int idx = statesList.indexOf(reversedSortState);
                sortState = statesList.get(idx);
                sortState.direction = sortState.direction == SWT.UP ? SWT.DOWN : SWT.UP;
                statesList.set(idx, sortState);
            }
            else {
                // new sort state, just append it to the statesList
                statesList.add(sortState);
            }
        }

        // The map is written back in full so the change is stored under the shared preferences
        // key.
        sortStates.put(tableName, statesList);
        Preferences.put(RegistryKey.SWT_ABSTRACT_TABLE_STATE_SORT, sortStates);
    }

    /**
     * Applies the stored sort list to the header indicator and to the model, then clears every row
     * so they reload in the new order.
     */
    @SuppressWarnings({ "unchecked" })
    private void instructModelSortColumn() {
        // An unreadable stored value is treated as no sort state.
        HashMap<String, List<SortState>> sortStates;
        try {
            sortStates = (HashMap<String, List<SortState>>) Preferences.get(RegistryKey.SWT_ABSTRACT_TABLE_STATE_SORT);
        } catch (ClassCastException e) {
            sortStates = null;
        }

        List<SortState> sortStatesForTable = null;
        try {
            if (sortStates != null)
                sortStatesForTable = sortStates.get(name);
        } catch (ClassCastException cce) {
            sortStatesForTable = new ArrayList<SortState>();
        }

        // Two parallel lists are built for the model: column indexes and directions, where SWT.UP
        // is passed as 1 and any other direction as 0.
        List<Integer> sortIndexes = new ArrayList<Integer>();
        List<Integer> directions = new ArrayList<Integer>();
        if (sortStatesForTable != null) {
            for (SortState state : sortStatesForTable) {
                int sortIndex = state.columnindex;
                // Stored indexes outside the table's current columns, for example after columns
                // were removed, are skipped.
                if (sortIndex >= 0 && sortIndex < table.getColumnCount()) {
                    sortIndexes.add(state.columnindex);
                    directions.add(state.direction == SWT.UP ? 1 : 0);
                }
            }
        }

        // default to first column sorted, if it is sortable
        if (sortIndexes.size() == 0 && model.getColumnCount() > 0 && model.isColumnSortable(0)) {
            sortIndexes.add(0);
            directions.add(0);
        }

        if (sortIndexes.size() > 0) {
            // The header arrow shows only the first sort key; its direction is copied from the
            // stored list, so the default sort changes the column but not the direction.
            table.setSortColumn(table.getColumn(sortIndexes.get(0)));
            if (sortStatesForTable != null)
                table.setSortDirection(sortStatesForTable.get(0).direction);

            // The model keeps this order and clearAll then forces every visible row to be fetched
            // again.
            model.setRetainedSortOrder(sortIndexes, directions);

            clearAll();
            table.redraw();
        } else {
            // Nothing to sort on, so the header sort indicator is removed.
            table.setSortColumn(null);
        }
    }

    // Reset the table's columns according to the model's column description.
    private void resetTable() {
        // All items and every existing column are disposed before new columns are built from the
        // model.
        table.removeAll();
        while (table.getColumns().length > 0) {
            table.getColumns()[0].dispose();
        }
        // For each model column, the header text is the model name with any unit in parentheses
        // appended, e.g. "Weight (kg)".
        for (int c = 0; c < model.getColumnCount(); c++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            // set column name
            String name = model.getColumnName(c);
            String unit = model.getColumnUnit(c);
            if (unit != null) name += (" (" + unit + ")");
            column.setText(name);
            // set column default width based on the model's metrics
            int width = model.getColumnDefaultWidth(c);
            int minWidth = model.getColumnMinimumWidth(c);
            int maxWidth = model.getColumnMaximumWidth(c);
            // A width of zero or less means the model gives no default, so the column is packed to
            // its header and given 15 extra pixels, e.g. packed 80 becomes 95.
            if (width <= 0) {
                column.pack();
                width = column.getWidth() + 15;
            }
            // The width is then held within the model's minimum and maximum, e.g. 95 with a
            // maximum of 90 becomes 90.
            if (width > maxWidth) {
                width = maxWidth;
            } else if (width < minWidth) {
                width = minWidth;
            }
            column.setWidth(width);
            column.setResizable(true);
            // Header clicks go to the shared sort listener, and the resize listener snaps
            // user-dragged widths back within the same bounds.
            column.addListener(SWT.Selection, sortCallback);
            column.addListener(SWT.Resize, new Listener() {
                @Override public void handleEvent(@NotNull Event event) {
                    TableColumn c = (TableColumn) event.widget;
                    int width = c.getWidth();
                    if (width < minWidth) {
                        c.setWidth(minWidth);
                    } else if (width > maxWidth) {
                        c.setWidth(maxWidth);
                    }
                } } );
            // remember the column
            SGuiUtil.remember(name + "[" + model.getColumnName(c) + "]", column);
        }
        // now we can indeed sort it all
        instructModelSortColumn();
    }

    /**
     * The checks built on this stop handlers from touching a table that has already been disposed.
     */
    private boolean isDisposed() {
        return table.isDisposed();
    }

    /**
     * Full rebuild: the active columns are saved, the columns recreated, the item count reset, and
     * the scroll position kept.
     */
    private void handleTableStructureChanged() {
        if (isDisposed()) return;

        trace.info("handleTableStructureChanged");

        // Saving first keeps the stored column set in line with whatever the model now reports as
        // active.
        saveActiveColumns();
        // save current view and restore it later
        int pos = table.getTopIndex();
        resetTable();
        // In virtual mode only the count is set here; rows are filled later as SetData events
        // arrive.
        table.setItemCount(model.getRowCount());
        // restore view on table after reset
        if (pos >= 0 && table.getTopIndex() != pos) {
            table.setTopIndex(pos);
        }

        table.redraw();

        if (this.reloadedCallback != null)
            this.reloadedCallback.run();
    }

    /**
     * Full data refresh: every item is cleared so it reloads, the item count follows the model,
     * and the scroll position is kept within the new count.
     */
    private void handleTableChanged(boolean onlyAppearanceChange) {
        if (isDisposed()) {
            return;
        }

        // Drawing is switched off during clear and resize so the table repaints once at the end.
        table.setRedraw(false);

        // save current view and restore it later
        int pos = table.getTopIndex();
        clearAll();
        table.setItemCount(model.getRowCount());

        // The old top row is limited to the last remaining row; an empty table gives -1, and the
        // restore is then skipped.
        pos = Math.min(pos, table.getItemCount() - 1);
        if (pos >= 0 && table.getTopIndex() != pos) {
            table.setTopIndex(pos);
        }

        table.setRedraw(true);

        // Appearance-only changes, such as colour updates, do not notify the reload callback.
        if (this.reloadedCallback != null && !onlyAppearanceChange)
            this.reloadedCallback.run();
    }


    /**
     * Grows the table after an insert and clears the rows from the insert point to the end, since
     * each of them now holds a different model row.
     */
    private void handleTableRowInserted(int row) {
        if (isDisposed()) return;

        // Selection is captured before the count changes so it can be shifted below.
        int[] selectionIndices = table.getSelectionIndices();

        int newRowCount = model.getRowCount();
        table.setRedraw(false);
        // The finally block turns redraw back on even if an SWT call fails.
        try {
            table.setItemCount(newRowCount);
            if (row < newRowCount) {
                table.clear(row, newRowCount - 1);
                // Selected rows at or after the insert point are moved down by one, e.g. selection
                // [2, 7] with an insert at 5 becomes [2, 8].
                if(scootSelectionIndices(selectionIndices, row, 1))
                {
                    table.deselectAll();
                    table.select(selectionIndices);
                }
            }
        } finally {
            table.setRedraw(true);
        }
    }

    /**
     * Move the selection indices at or after the given row down by the given amount
     * to allow for inserted lines.
     * Returns true if any index was moved.
     */
    public static boolean scootSelectionIndices(@NotNull int[] selection, int row, int amount) {
        // Changes the array in place; an empty selection returns false before amount is checked,
        // so amount must be positive only when there is something to move.
        if (Preconditions.checkNotNull(selection).length == 0) {
            return false;
        }
        Preconditions.checkArgument(amount > 0, "need positive offset, not %d", amount);
        boolean affected = false;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] >= row) {
                affected = true;
                selection[i] += amount;
            }
        }
        return affected;
    }

    private void handleTableRowDeleted(int row) {
        if (isDisposed()) return;
        // Row indexes past the current item count are ignored, since the table may already have
        // shrunk before this deferred call ran.
        if (row >= table.getItemCount())        // row is no longer in the table
            return;
        table.remove(row);
    }

    private void handleTableRowChanged(int row) {
        if (isDisposed()) return;
        // Clearing the item makes the table request its data again through SetData.
        if (row >= table.getItemCount())        // row is no longer in the table
            return;
        table.clear(row);
    }

    /**
     * Background loader for one table row: it reads every column value from the model, then writes
     * them to the item.
     */
    @SuppressWarnings({ "SameParameterValue" })
    private class TableRowLoaderTask extends BackgroundTask {
        private final TableItem item;
        private final int r;
        private final int columnCount;

        public TableRowLoaderTask(TableItem item, int r, int columnCount) {
            // Marked quiet with a 1000 ms threshold, settings of BackgroundTask that this class
            // does not otherwise use.
            super("Table Row " + r + " Loader");
            setQuiet(true);
            setQuietThreshold(1000L);
            this.item = item;
            this.r = r;
            this.columnCount = columnCount;
        }

        // Used by cancelRowLoadersNotInRange to decide whether this row is still near the view.
        public int getRowIndex() { return r; }

        @Nullable
        @Override public Object call() throws Exception {
            // Nothing is read for an item that was disposed, for example when the table was
            // rebuilt while the task waited.
            if (!item.isDisposed()) {
                // The model values are gathered before the syncExec so that block only has to
                // apply text, images and colour.
                final Object[] data = readyData(r, columnCount);
                // A cancel request that arrives during the read stops the task before it writes
                // stale data into a reused item.
                if (isCancelling()) {
                    acknowledgeCancel();
                    return null;
                }
                // _________ TIME SENSITIVE _________
                long t = System.currentTimeMillis();
                // The item is updated inside SwtThread.syncExec; the two multiTock calls time the
                // update and the whole syncExec against thresholds of 100 and 500 ms.
                SwtThread.syncExec(new Runnable() { @Override public void run() {
                    long t2 = System.currentTimeMillis();
                    setData(item, data, model.getForegroundRowColor(r));
                    CoreUtil.multiTock(t2, 100, "TableRowLoaderTask: set item data inside syncExec");
                } });
                CoreUtil.multiTock(t, 500, "TableRowLoaderTask executed syncExec");
            }
            return null;
        }
    }

    /**
     * Serves a virtual-table SetData request: it works out the visible window, clears rows outside
     * it, cancels loaders for distant rows, and then loads the requested row.
     */
    private void handleTableSetData(@NotNull final Event event) {
        if (isDisposed()) return;

        // Visible rows plus one, e.g. a 200-pixel table with 20-pixel items gives 1 + 10 = 11;
        // with top at 5 the window runs from 5 to 16, or up to the last item if that comes first.
        final int visibleLines = 1 + (int) Math.ceil((double) table.getSize().y / table.getItemHeight());
        final int top = table.getTopIndex();
        final int bottom = Math.min(table.getItemCount() - 1, top + visibleLines);
        final int r = event.index;

        // clear data that's out of screen
        if (r < top || r > bottom) {
            table.getDisplay().asyncExec(new Runnable() { @Override public void run() {
                if (table == null || table.isDisposed())
                    return;
                // The deferred clear checks disposal and the item count again because the table
                // may have changed by the time it runs.
                if (r >= table.getItemCount())        // row is no longer in the table
                    return;

                table.clear(r);
            } });
            return;
        } else {
            // Items above and below the window are cleared; the upper clear runs only when top is
            // at least 2, and the lower only when something lies past the item just below the
            // window.
            if (top - 1 > 0)
                table.clear(0, top - 1);
            if (bottom + 1 < table.getItemCount() - 1)
                table.clear(bottom + 1, table.getItemCount() - 1);
        }

        // The range passed for loader cancellation starts one row above the top, with a second
        // value of bottom + 1 - (top - 1), never below 0.
        SRange visibleRange = new SRange(top - 1, Math.max(0, bottom + 1 - (top - 1)));
        cancelRowLoadersNotInRange(visibleRange);

        final TableItem item = (TableItem)event.item;
        TableRowLoaderTask loader = new TableRowLoaderTask(item, r, table.getColumnCount());
        // When the model can answer at once for column 0 the loader runs directly on this thread;
        // otherwise a placeholder is shown and the task is started and tracked.
        if (model.canGetValueImmediatelyAt(r, 0)) {
            loader.callWithoutFail();
        } else {
            // The placeholder goes in column 1 when column 0 holds images, so it shows as text.
            boolean isImage = model.getColumnClass(0) == Image.class;
            item.setText(isImage ? 1 : 0, "Loading...");
            loader.start();
            // Guarded because cancelRowLoadersNotInRange walks the same list.
            synchronized (updaterTasks) {
                updaterTasks.add(loader);
            }
        }
    }

    /**
     * Cancels and forgets pending loaders whose row index aRange does not contain, and drops
     * finished or null entries so the list does not grow.
     */
    @SuppressWarnings({ "SameParameterValue" })
    private void cancelRowLoadersNotInRange(@NotNull final SRange aRange) {
        synchronized (updaterTasks) {
            for (Iterator<TableRowLoaderTask> iterator = updaterTasks.iterator(); iterator.hasNext();) {
                final TableRowLoaderTask task = iterator.next();
                if (task != null && !task.isDone()) {
                    if (!aRange.contains(task.getRowIndex())) {
                        task.cancel();
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }
        }
    }

    @NotNull
    private Object[] readyData(int r, int columnCount) {
        Object[] result = new Object[columnCount];
        for (int c = 0; c < columnCount; c++) {
            result[c] = model.getValueAt(r, c);
        }
        return result;
    }

    /**
     * Writes one row: null shows as empty text, true Booleans as "Yes" and false as empty, Images
     * as the cell image with no text, anything else via toString; allData must hold at least as
     * many values as the table has columns.
     */
    private void setData(@NotNull TableItem item, Object[] allData, Color itemForeground) {
        if (item.isDisposed()) return;
        for (int c=0;c<table.getColumnCount();c++) {
            Object data = allData[c];
            if (data == null) {
                item.setText(c, "");
            } else if (model.getColumnClass(c) == Boolean.class) {
                item.setText(c, (((Boolean)data) ? "Yes" : ""));
            } else if (model.getColumnClass(c) == Image.class) {
                item.setText(c, "");
                item.setImage(c, (Image)data);
            } else {
                item.setText(c, data.toString());
            }
        }
        // The row's foreground colour comes from the model and is applied to the whole item.
        item.setForeground(itemForeground);
    }

    /**
     * Clears every item and passes SRange(0, 0) so pending loaders outside that range are
     * cancelled, since their rows will be requested again.
     */
    private void clearAll() {
        table.clearAll();
        cancelRowLoadersNotInRange(new SRange(0L, 0L));
    }

    /**
     * Opens an editor on the given cell; it uses controlEditor, so it works only on bolt-ons built
     * as editable.
     */
    public void activateEditorForCell(int row, int column) {
        cursor.setSelection(row, column);
        this.handleCursorSelection();
        activeEditorForCell();
    }

    /**
     * Keeps the table's row selection on the cursor's row, so both show the same row.
     */
    private void handleCursorSelection() {
        if (isDisposed()) return;
        table.setSelection(new TableItem[] { cursor.getRow() });
    }

    private void handleCursorDefaultSelection() {
        activeEditorForCell();
    }

    /**
     * Plain left clicks open the editor; other buttons and clicks with Shift, Ctrl or Command held
     * leave the cell alone.
     */
    private void handleCursorMouseDown(@NotNull final Event event) {
        if (event.type == SWT.MouseDown) {
            if (event.button != 1) return; 		// only left mouse button
            if ((event.stateMask & SWT.SHIFT) != 0) return; 	// not if Shift key is pressed
            if ((event.stateMask & SWT.CTRL) != 0) return; 	// not if Ctrl key is pressed
            if ((event.stateMask & SWT.COMMAND) != 0) return; 	// not if Command key is pressed
        }
        activeEditorForCell();
    }

    /**
     * Any previous editor control is disposed before a new controller builds an editor for the
     * cursor's cell.
     */
    private void activeEditorForCell() {
        Control oldEditor = controlEditor.getEditor();
        if (oldEditor != null) oldEditor.dispose();
        tableCellEditorController = new TableCellEditorController(cursor, table, controlEditor, model);
        tableCellEditorController.createEditor();
    }

    /**
     * Closes the open editor; its value is saved unless a content proposal popup is open, and
     * read-only bolt-ons with no controlEditor return at once.
     */
    public void deactivateCellEditor() {
        if (this.controlEditor == null)
            return;
        Control oldEditor = this.controlEditor.getEditor();
        if (oldEditor != null) {
            if (tableCellEditorController != null) {
                if (!tableCellEditorController.isContentProposalOpen())
                    tableCellEditorController.saveCellValue();
                tableCellEditorController = null;
            }
            oldEditor.dispose();
        }
    }

    /**
     * Deletes the selected rows through the deletion callback if one is set, otherwise through the
     * model, hiding the cursor while that happens.
     */
    private void handleDelete() {
        final int[] selectionIndices = table.getSelectionIndices();
        if (selectionIndices.length == 0) return;

        boolean gotCursor = cursor.isVisible();
        // The first selected index and the cursor column are kept so the cursor can go back to the
        // same place after the rows are gone.
        final int selectionStart = selectionIndices[0];

        int cursorColumn = 0;
        if (gotCursor) {
            cursorColumn = cursor.getColumn();
            cursor.setVisible(false);
        }
        final int finalCursorColumn = cursorColumn;

        if (deletionCallback != null) {
            deletionCallback.run();
        } else {
            model.removeRows(selectionIndices);
        }

        if (gotCursor) {
            // Deferred so it runs after the model's delete events have updated the table; e.g.
            // deleting rows 4 and 5 with the cursor in column 2 puts the cursor on the new row 4,
            // column 2, if that row still exists.
            SwtThread.asyncExec(new Runnable() { @Override public void run() {
                table.setSelection(selectionStart);

                int columnCount = table.getColumnCount();
                int maxColumnIndex = columnCount == 0 ? 0 : columnCount - 1;

                // The cursor moves only if the saved row and column still exist; either way it is
                // shown again.
                if (
                    selectionStart > -1 && selectionStart < table.getItemCount() &&
                    finalCursorColumn > -1 && finalCursorColumn <= maxColumnIndex
                ) {
                    cursor.setSelection(selectionStart, finalCursorColumn);
                }
                cursor.setVisible(true);
            } });
        }
    }

    /**
     * Delete wins over all other keys; Ctrl or Command key-downs set the multi-sort flag, and Home
     * and End scroll to the first or last item with the default action cancelled.
     */
    private void handleTableKeyDown(@NotNull final Event e) {
        if (isDisposed()) return;

        if (KeyboardShortcut.DELETE.matches(e)) {
            handleDelete();
            return;
        }

        switch (e.keyCode) {
            case SWT.CTRL:
            case SWT.COMMAND:
                ctrlOrCommandPressed = true;
                break;
            case SWT.HOME:
                table.setTopIndex(0);
                e.doit = false;
                break;
            case SWT.END:
                table.setTopIndex(table.getItemCount() - 1);
                e.doit = false;
                break;
        }
    }

    /**
     * Ctrl or Command release ends multi-sort; select-all selects every row and sends a Selection
     * event itself, since selectAll does not send one.
     */
    private void handleTableKeyUp2(@NotNull final Event e)
    {
        if (isDisposed()) return;

        switch (e.keyCode) {
            case SWT.CTRL:
            case SWT.COMMAND:
                ctrlOrCommandPressed = false;
                break;
            default:
                if (KeyboardShortcut.SELECT_ALL.matches(e)) {
                    table.selectAll();
                    Event se = new Event();
                    table.notifyListeners(SWT.Selection, se );
                }
                break;
        }
    }

    /**
     * The cursor is hidden while Ctrl or Shift is pressed or held, so modified keys act on the
     * table's row selection instead of the cell cursor.
     */
    private void handleCursorKeyDown(@NotNull Event e) {
        if (isDisposed()) return;

        if (e.keyCode == SWT.CTRL || e.keyCode == SWT.SHIFT || (e.stateMask & SWT.CTRL) != 0 || (e.stateMask & SWT.SHIFT) != 0) {
            cursor.setVisible(false);
        }

        if (KeyboardShortcut.DELETE.matches(e)) {
            handleDelete();
        } else if (KeyboardShortcut.SELECT_ALL.matches(e)) {
             table.selectAll();
        }
    }

    /**
     * After a plain navigation key is released, the cursor comes back on the first selected row,
     * or on the top visible row if none is selected, in column 0 and with focus.
     */
    private void handleTableKeyUp(@NotNull Event e) {
        if (isDisposed())
        {
            return;
        }
        // Key releases with Ctrl or Shift still held, or the release of one while the other is
        // down, leave the cursor hidden.
        if (e.keyCode == SWT.CTRL && (e.stateMask & SWT.SHIFT) != 0) return; 	// ignore shift + ctrl
        if (e.keyCode == SWT.SHIFT && (e.stateMask & SWT.CTRL) != 0) return; 	// ignore ctrl + shift
        if (e.keyCode != SWT.CTRL && (e.stateMask & SWT.CTRL) != 0) return; 	// ignore all navigation keys if Ctrl key is down
        if (e.keyCode != SWT.SHIFT && (e.stateMask & SWT.SHIFT) != 0) return; 	// ignore all navigation keys if Shift key is down
        // An empty table has no row to place the cursor on.
        if (table.getItemCount() == 0) return;
        TableItem[] selection = table.getSelection();
        final TableItem row = selection.length == 0 
                ? table.getItem(table.getTopIndex())
                : selection[0];
        table.showItem(row);
        cursor.setSelection(row, 0);
        cursor.setVisible(true);
        cursor.setFocus();
    }
}
