/*
 * Base for product table columns. Subclasses read cells from an ItemDataTable row or a
 * PartNumberData, write cells back, and give a SQL expression. This class supplies the shared
 * defaults: no unit, the column name as description, natural string ordering, a text editor and no
 * drop-down choices. getCsvValueFrom derives export text from getValueFrom.
 */
package com.selsavio.data;

import com.google.common.collect.Ordering;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.util.dbtypes.DBType;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProductTableColumn extends DefaultSemiAbstractTableColumn {
    @Nullable
    @Override
    public String getColumnUnit() {
        return null;
    }

    @Override
    public String getColumnDescription() {
        return getColumnName();
    }

    @Nullable
    public abstract Object getValueFrom(ItemDataTable idt, int row) throws SQLException;

    public abstract Object getValueFrom(PartNumberData dt) throws SQLException;

    /**
     * Null becomes empty text, a DBType uses its own CSV form, and anything else uses toString.
     */
    public String getCsvValueFrom(PartNumberData partNumberData) throws SQLException {
        Object v = getValueFrom(partNumberData);
        if (v == null) return "";
        if (v instanceof DBType) {
            return ((DBType) v).toCsvString();
        } else {
            return v.toString();
        }
    }

    public abstract void setValueAt(Object value, ItemDataTable idt, int row) throws SQLException;

    public int getDefaultWidth() {
        return 0;
    }

    /**
     * Natural String order is case-sensitive compareTo, so "B" sorts before "a".
     */
    public Ordering<String> getComparator() {
        return Ordering.natural();
    }

    public abstract String getDatabaseExpression();

    @NotNull
    @Override
    public TableCellEditorType getTableCellEditorType() {
        return TableCellEditorType.TEXT;
    }

    @NotNull
    @Override
    public String[] getDropDownChoices() {
        return new String[0];
    }
}
