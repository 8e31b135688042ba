/*
 * Builds inspector rows for a selection of orders. Each id is looked up in the shared OrderBuffer,
 * each order found gets its own fresh OrderInspectorRowSet bound to it, and the row at each
 * position is grouped by index across orders. The result is one wrapper per row position, holding
 * that row for every selected order. View types are the distinct row names of a template row set.
 * Editability is taken from the controller's selected orders, and inputChanged stores the new id
 * array in inputIds.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.OrderBuffer;
import com.selsavio.util.inspector.InspectorModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.jetbrains.annotations.Nullable;

/**
 * InspectorModel apropriate to app.
 *
 */
public class OrderInspectorModel extends InspectorModel
{
    /**
     * IDs sent to {@link #inputChanged(org.eclipse.jface.viewers.Viewer, Object, Object)}
     */
    long[] inputIds;

    /**
     * @param identifier model identifier.
     * @see InspectorModel#InspectorModel(String)
     */
    public OrderInspectorModel(String identifier) {
        super(identifier);
    }

    /**
     * Array of all available elements for given input.
     * @param inputElement Array of long IDs
     * @return list of provider wrappers
     * @see InspectorModel#getAllElements(Object)
     */
    @Override
    public synchronized ArrayList<InspectorRowProviderWrapper> getAllElements(@Nullable Object inputElement) {
        // Returns an empty list when the input is null, when it has no ids, or when no id matches
        // a buffered order.
        final ArrayList<InspectorRowProviderWrapper> r = new ArrayList<InspectorRowProviderWrapper>();
        if (inputElement == null)
            return r;

        // The input must be a long[]. Any other type throws ClassCastException here.
        final long[] ids = (long[]) inputElement;
        if (ids.length == 0)
            return r;

        // The row count comes from a throwaway set and is used for every order, which relies on
        // each new set having the same number of rows.
        final int baseRowsLength = new OrderInspectorRowSet().rows.length;
        Map<Integer, ArrayList<InspectorRowProvider>> grouping =
                new HashMap<Integer, ArrayList<InspectorRowProvider>>();
        for (long id : ids) {
            // Ids with no buffered order are skipped, so a wrapper may cover fewer orders than
            // there are ids.
            final Order o = OrderBuffer.getInstance().getOrderByPK(id);
            if (o == null)
                continue;
            // A new set per order, because setOrder binds each row object to one order.
            final OrderInspectorRowSet rs = new OrderInspectorRowSet();
            for (int i = 0; i < baseRowsLength; i++) {
                rs.rows[i].setOrder(o);
                if (grouping.containsKey(i))
                    grouping.get(i).add(rs.rows[i]);
                else {
                    final ArrayList<InspectorRowProvider> rows = new ArrayList<InspectorRowProvider>();
                    rows.add(rs.rows[i]);
                    grouping.put(i, rows);
                }
            }
        }
        // Walks indices in order, so wrappers follow the row-set order regardless of HashMap
        // ordering. For ids {7, 9}, both found, and a set of 4 rows, the result is 4 wrappers of 2
        // providers each.
        for (int i = 0; i < baseRowsLength; i++) {
            if (grouping.containsKey(i) && !grouping.get(i).isEmpty()) {
                InspectorRowProviderWrapper tmp = new InspectorRowProviderWrapper();
                tmp.setActual(grouping.get(i));
                r.add(tmp);
            }
        }
        return r;
    }

    @Override
    public boolean isEditable() {
        return OrdersController.getInstance().isSelectedOrdersEditable();
    }

    @Override
    public ArrayList<String> getAvailableViewTypes() {
        OrderInspectorRowSet rs = new OrderInspectorRowSet();
        ArrayList<String> r = new ArrayList<String>();
        // Keeps each name once, in first-seen order.
        for (OrderInspectorRow row : rs.rows)
            if (!r.contains(row.getName()))
                r.add(row.getName());
        return r;
    }

    @Override
    public ArrayList<String> getDefaultViewTypes() {
        return getAvailableViewTypes();
    }

    @Override
    public synchronized void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        super.inputChanged(viewer, oldInput, newInput);
        // Stores whatever the viewer passes. A newInput that is not a long[] or null throws here,
        // after the superclass has already handled it.
        inputIds = (long[])newInput;
    }
}
