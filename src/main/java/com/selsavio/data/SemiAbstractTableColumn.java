/*
 * Contract for describing a table column: header and description, value class, editability, width
 * bounds, unit and cell editor.
 */
package com.selsavio.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SemiAbstractTableColumn {

    Class getColumnClass();

    String getColumnName();

    String getColumnDescription();

    boolean isEditable();

    int getColumnMinimumWidth();

    int getColumnMaximumWidth();

    /**
     * Null when the column has no unit, as in both shown base classes.
     */
    @Nullable
    String getColumnUnit();

    @NotNull
    TableCellEditorType getTableCellEditorType();

    /**
     * Choices for a drop-down editor; both shown base classes return an empty array.
     */
    @NotNull
    String[] getDropDownChoices();

}
