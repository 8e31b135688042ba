/*
 * Base for order-table columns whose cell value and header come from a VirtualField.
 * getDatabaseExpression is the single SQL hook: applySort and the default
 * getDatabaseSearchExpression both depend on it. Here it is null, so a column sorts or searches in
 * the database only when a subclass supplies an expression. Description, editor type and choices
 * fall back to the display name, plain text and no choices.
 */
package com.selsavio.data;

import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.OrderSearchSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OrderTableColumnValue extends DefaultSemiAbstractTableColumn {

    @NotNull
    protected final VirtualField virtualField;

    public static final String ICON_ON_HOLD = "/com/selsavio/images/icons/on-hold-icon.png";
    public static final String ICON_SOFT_LOCKED = "/com/selsavio/images/icons/lock-16x16.png";

    public OrderTableColumnValue(@NotNull VirtualField virtualField) {
        this.virtualField = virtualField;
    }

    @Nullable
    public Object getValueFrom(@NotNull Order o) {
        return virtualField.getValueFrom(o);
    }


    /**
     * Null means the column has no SQL form; subclasses override to return one.
     */
    @Nullable
    public String getDatabaseExpression() {
        return null;
    }

    /**
     * Searching uses the sort expression unless a subclass gives a different one.
     */
    @Nullable
    public String getDatabaseSearchExpression() {
        return getDatabaseExpression();
    }

    /**
     * With a null expression nothing is added, so the order of rows is left unchanged.
     */
    public void applySort(@NotNull OrderSearchSet base) {
        String dbE = getDatabaseExpression();
        if (dbE == null) return;
        base.addOrderBy(dbE);
    }

    @Nullable
    @Override
    public String getColumnUnit() {
        return null;
    }

    /**
     * Reuses the display name, so description and header match unless overridden.
     */
    @Override
    public String getColumnDescription() {
        return getColumnName();
    }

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

    @NotNull
    @Override
    public String getColumnName() {
        return virtualField.getDisplayName();
    }

}
