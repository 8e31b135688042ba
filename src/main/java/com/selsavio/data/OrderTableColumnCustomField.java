/*
 * Table column that shows, and sorts by, one of five custom order fields picked by the zero-based
 * fieldNumber. The cell value and header come from customVirtualFields[fieldNumber], not from the
 * field handed to the constructor. A fieldNumber outside 0 to 4 makes getValueFrom and
 * getColumnName throw ArrayIndexOutOfBoundsException.
 */
package com.selsavio.data;

import com.selsavio.cordage.data.virtualfields.VirtualField;
import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.OrderSearchSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OrderTableColumnCustomField extends OrderTableColumnValue {

    public OrderTableColumnCustomField(@NotNull VirtualField virtualField, int fieldNumber) {
        super(virtualField);
        this.fieldNumber = fieldNumber;
    }

    /**
     * The initializer runs before the constructor body, so the constructor's assignment replaces
     * this 0.
     */
    private int fieldNumber = 0;

    /**
     * Index 0 to 4 maps to CUSTOM_FIELD_1 to CUSTOM_FIELD_5, so fieldNumber 2 selects
     * CUSTOM_FIELD_3.
     */
    VirtualField customVirtualFields[] = {
                                                 VirtualField.CUSTOM_FIELD_1,
                                                 VirtualField.CUSTOM_FIELD_2,
                                                 VirtualField.CUSTOM_FIELD_3,
                                                 VirtualField.CUSTOM_FIELD_4,
                                                 VirtualField.CUSTOM_FIELD_5,
    };

    @Override
    @Nullable
    public Object getValueFrom(@NotNull Order o) {
        return customVirtualFields[fieldNumber].getValueFrom(o);
    }

    @NotNull
    @Override
    public Class<?> getColumnClass() {
        // Reported as String whatever type the custom field value has.
        return String.class;
    }

    @NotNull
    @Override
    public String getColumnName() {
        return customVirtualFields[fieldNumber].getDisplayName();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void applySort(@NotNull OrderSearchSet base) {
        // Sorts by a subquery on the custom_fields row that the column shows, e.g. CUSTOM_1 for
        // fieldNumber 0.
        base.addOrderBy(
                "(SELECT value FROM custom_fields cf WHERE orders.trueid = cf.trueid AND name='" +
                        Order.getNumericCustomFieldName(fieldNumber) + "')");
    }

}
