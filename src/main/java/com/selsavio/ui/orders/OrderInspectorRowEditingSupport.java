/*
 * Editing support that, for order rows only, replaces the row's order with the one returned by the
 * inspector buffer's getAndLockOrder before a value is set, and releases that lock afterward. Rows
 * of any other type are passed over. Deactivation is skipped while the inherited ignore flag is
 * set.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.util.inspector.InspectorEditingSupport;

import org.eclipse.jface.viewers.ColumnViewer;
import org.jetbrains.annotations.NotNull;

/**
 * Inspector table editing support for orders table.
 *
 */
class OrderInspectorRowEditingSupport extends InspectorEditingSupport
{
    public OrderInspectorRowEditingSupport(OrderInspector orderInspector, @NotNull ColumnViewer viewer) {
        super(orderInspector, viewer);
    }

    @Override
    protected void prepareToSetValue(InspectorRowProvider source) {
        if (!(source instanceof OrderInspectorRow))
            return;
        final OrderInspectorRow orderRow = (OrderInspectorRow) source;
        final OrderBuffer buffer = ((OrderInspector) inspector).buffer;
        orderRow.setOrder(buffer.getAndLockOrder(orderRow.getOrder()));
    }

    @Override
    protected synchronized void finishSetValue(InspectorRowProvider source) {
        if (!(source instanceof OrderInspectorRow))
            return;
        // The release goes through the order's own buffer, cast to OrderBuffer, so it must be the
        // same buffer that locked the order in prepareToSetValue.
        final Order o = ((OrderInspectorRow)source).getOrder();
        ((OrderBuffer)o.getBuffer()).releaseOrderLock(o);
    }

    @Override
    public void deactivate() {
        if (ignore)
            return;
        super.deactivate();
    }
}
