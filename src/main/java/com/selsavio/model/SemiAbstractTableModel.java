package com.selsavio.model;

import com.selsavio.data.SemiAbstractTableColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class <code>SemiAbstractTableModel</code> implements an abstract table model.
 *
 */
public abstract class SemiAbstractTableModel extends AbstractTableModel {

    /**
     * Field <code>activeColumns</code> stores the active columns.
     *
     */
    private SemiAbstractTableColumn[] activeColumns = new SemiAbstractTableColumn[0];
    /**
     * Field <code>sortColumnIndexes</code> stores the sort column indexes.
     *
     */
    @NotNull
    private List<Integer> sortColumnIndexes = new ArrayList<Integer>();
    /**
     * Field <code>sortDirection</code> stores the sort direction.
     *
     */
    @NotNull
    private List<Integer> sortDirection = new ArrayList<Integer>();

    /**
     * Constructor <code>SemiAbstractTableModel</code> creates a new
     * <code>SemiAbstractTableModel</code> instance.
     *
     */
    public SemiAbstractTableModel() {
    }

    /**
     * Method <code>getColumnDefaultWidth</code> returns the default column width.
     *
     * @param c - an <code>int</code> value
     * @return an <code>int</code> value
     */
    public int getColumnDefaultWidth(int c) {
        return 0;
    }

    /**
     * Method <code>getColumnMinimumWidth</code> returns the minimum column width.
     *
     * @param c - an <code>int</code> value
     * @return an <code>int</code> value
     */
    public int getColumnMinimumWidth(int c) {
        return 0;
    }

    /**
     * Method <code>getColumnMaximumWidth</code> returns the maximum column width.
     *
     * @param c - an <code>int</code> value
     * @return an <code>int</code> value
     */
    public int getColumnMaximumWidth(int c) {
        return Integer.MAX_VALUE;
    }

    /**
     * Method <code>getForegroundRowColor</code> returns the foreground row color.
     *
     * @param rowIndex - an <code>int</code> value
     * @return a <code>Color</code> value
     */
    @Nullable
    public Color getForegroundRowColor(int rowIndex) {
        return null;
    }

    /**
     * Method <code>removeRows</code> removes rows.
     *
     * @param rowIndexes - an <code>int[]</code> value
     */
    public abstract void removeRows(int[] rowIndexes);

    /**
     * Method <code>sort</code> sorts the current data model.
     *
     */
    protected void sort() {
    }

    /**
     * Method <code>resort</code> resorts the current data model.
     *
     */
    public void resort() {
        sort();
        fireTableDataChanged();
    }

    /**
     * Method <code>getId</code> returns the id at the current row.
     *
     * @param rowIndex - an <code>int</code> value
     * @return a <code>String</code> value
     */
    @Nullable
    public String getId(int rowIndex) {
        return null;
    }

    /**
     * Method <code>getRowIndex</code> returns the row index of a given id.
     *
     * @param id - a <code>String</code> value
     * @return an <code>Integer</code> value
     */
    @Nullable
    public Integer getRowIndex(@NotNull String id) {
        return null;
    }

    /**
     * Method <code>setRetainedSortOrder</code> sets the retained sort order.
     *
     * @param cols - a <code>List</code> value
     * @param dir - a <code>List</code> value
     */
    public void setRetainedSortOrder(@Nullable List<Integer> cols, List<Integer> dir) {
        // A null cols also discards dir, so the column and direction lists stay paired.
        if (cols == null) {
            cols = new ArrayList<Integer>();
            dir = new ArrayList<Integer>();
        }

        sortColumnIndexes = cols;
        sortDirection = dir;

        // The model is re-sorted under the new order before listeners are told the data changed.
        sort();
        fireTableDataChanged();
    }

    /**
     * Method <code>getSortColumnIndexes</code> returns the sort column indexes.
     *
     * @return a <code>List</code> value
     */
    @NotNull
    public List<Integer> getSortColumnIndexes() {
        return sortColumnIndexes;
    }

    /**
     * Method <code>getSortColumnIndex</code> returns the retained sort column index.
     *
     * @param orderIndex - an <code>int</code> value
     * @return an <code>int</code> value
     */
    public int getSortColumnIndex(int orderIndex) {
        // Returns 0 both when no sort order is retained and when orderIndex is out of range, so
        // callers cannot tell these from a real sort on column 0.
        if (sortColumnIndexes.isEmpty()) {
            return 0;
        }

        int res = 0;

        try {
            res = sortColumnIndexes.get(orderIndex);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Method <code>getSortDirection</code> returns the retained sort direction.
     *
     * @return a <code>List</code> value
     */
    @NotNull
    public List<Integer> getSortDirection() {
        // With no retained direction, this returns a fresh one-element list [0] instead of the
        // stored list, so changes to it are not kept.
        if (sortDirection.isEmpty()) {
            List<Integer> d = new ArrayList<Integer>(1);
            d.add(0);
            return d;
        }
        return sortDirection;
    }

    /**
     * Method <code>getColumnCount</code> returns the column count.
     *
     * @return an <code>int</code> value
     */
    @Override
    public int getColumnCount() {
        return getActiveColumns().length;
    }

    /**
     * Method <code>isColumnSortable</code> returns true if a column is sortable.
     *
     * @param index - an <code>int</code> value
     * @return a <code>boolean</code> value
     */
    public boolean isColumnSortable(int index) {
        return false;
    }

    /**
     * Method <code>getColumnName</code> returns the column name.
     *
     * @param columnIndex - an <code>int</code> value
     * @return a <code>String</code> value
     */
    @Override
    public String getColumnName(int columnIndex) {
        // The index refers to the active columns, so it must be below getColumnCount().
        return getActiveColumns()[columnIndex].getColumnName();
    }

    /**
     * Method <code>getColumnUnit</code> returns the column unit.
     *
     * @param columnIndex - an <code>int</code> value
     * @return a <code>String</code> value
     */
    @Nullable
    public String getColumnUnit(int columnIndex) {
        return getActiveColumns()[columnIndex].getColumnUnit();
    }

    /**
     * Method <code>isCellEditable</code> returns true if a cell is editable.
     *
     * @param rowIndex - an <code>int</code> value
     * @param columnIndex - an <code>int</code> value
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return getActiveColumns()[columnIndex].isEditable();
    }

    /**
     * Method <code>getColumnClass</code> returns the column class.
     *
     * @param columnIndex - an <code>int</code> value
     * @return a <code>Class</code> value
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return getActiveColumns()[columnIndex].getColumnClass();
    }

    /**
     * Method <code>getAvailableColumns</code> returns the available (potentially active) columns.
     *
     * @return a <code>SemiAbstractTableColumn[]</code> value
     */
    @Nullable
    public abstract SemiAbstractTableColumn[] getAvailableColumns();

    /**
     * Method <code>getColumn</code> returns the active (not necessarily shown) column.
     *
     * @param index - an <code>int</code> value
     * @return a <code>SemiAbstractTableColumn</code> value
     */
    public SemiAbstractTableColumn getColumn(int index) {
        // Reads the field directly, unlike the other column accessors, so it bypasses any override
        // of getActiveColumns().
        return activeColumns[index];
    }

    /**
     * Method <code>setActiveColumns</code> sets the active columns.
     *
     * @param activeColumns a <code>SemiAbstractTableColumn[]</code> value
     */
    public synchronized void setActiveColumns(SemiAbstractTableColumn[] activeColumns) {
        // A structure change, not a data change, is fired so views rebuild their column set.
        this.activeColumns = activeColumns;
        fireTableStructureChanged();
    }

    /**
     * Method <code>getActiveColumns</code> returns the active columns.
     *
     * @return a <code>SemiAbstractTableColumn[]</code> value
     */
    public SemiAbstractTableColumn[] getActiveColumns() {
        return activeColumns;
    }

    /**
     * Method <code>canGetValueImmediatelyAt</code> returns true if you can get the value at the given
     * position synchronously. If this does not return true, then the rendering will be started on a new thread,
     * which may be a slower operation (involving a sync wait for example). Default is true.
     *
     * @param rowIndex
     *            a <code>int</code> value
     * @param columnIndex a <code>int</code> value
     * @return a <code>boolean</code> value
     */
    public boolean canGetValueImmediatelyAt(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * Method <code>hasContentProposalsForColumn</code> returns true if the column has content autocomplete.
     *
     * @param columnIndex an <code>int</code> value
     * @return a <code>boolean</code> value
     */
    public boolean hasContentProposalsForColumn(int columnIndex) {
        return false;
    }

    /**
     * Method <code>getContentProposalsForColumn</code> returns a content proposal list.
     *
     * @param columnIndex
     *            an <code>int</code> value
     * @return a <code>String[]</code> value, empty by default
     */
    public String[] getContentProposalsForColumn(int columnIndex) {
        return new String[0];
    }
}
