/*
 * Shows the orders matched by an OrderSearchSet as table rows, backed by an OrderBuffer that
 * supplies ids and loads each Order when a cell asks for it. getRowIds loads the id array lazily
 * through _loadIndex. _loadIndex asks the buffer for ids, applies the search set's predicate,
 * rebuilds the id-to-row map and fires a data-changed event on the SWT thread. Order notifications
 * schedule a delayed reload through a CallDelayer. sort() rewrites the search set's ordering and
 * clears the ids so the next access reloads. A separate order-to-node map colours rows that belong
 * to other network nodes.
 */
package com.selsavio.data;

import com.google.common.base.Predicate;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.model.SemiAbstractTableModel;
import com.selsavio.network.NetworkManager;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.Colors;
import com.selsavio.ui.Images;
import com.selsavio.ui.network.NetworkNodeColorManager;
import com.selsavio.util.gui.OrdersTableModelEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This table model is backed by the {@link com.selsavio.data.OrderBuffer}. Orders are filtered and sorted by an
 * {@link OrderSearchSet}. Reloads occur in case of search changes
 * or modified orders.
 */
public class BufferedOrderTableModel extends SemiAbstractTableModel {

    /**
     * Columns made active by the constructor; each one also appears in ALL_AVAILABLE_COLUMNS.
     */
    private final static SemiAbstractTableColumn[] DEFAULT_COLUMNS = {
            OrderTableColumn.ORDER_ISSUES.getColumnValue(),
            OrderTableColumn.PRIMARY_ID.getColumnValue(),
            OrderTableColumn.ORDER_NUMBER.getColumnValue(),
            OrderTableColumn.TO_SHIP.getColumnValue(),
            OrderTableColumn.HAS_SHIPPED.getColumnValue(),
            OrderTableColumn.SHIP_TO.getColumnValue(),
            OrderTableColumn.ORDER_DATE.getColumnValue(),
            OrderTableColumn.SHIP_VIA.getColumnValue(),
            OrderTableColumn.SHIP_TYPE.getColumnValue(),
            OrderTableColumn.SHIP_DATE.getColumnValue(),
            OrderTableColumn.CALCULATED_WEIGHT.getColumnValue(),
            OrderTableColumn.ITEM_COUNT.getColumnValue(),
            OrderTableColumn.PICK_LOCATIONS.getColumnValue(),
            OrderTableColumn.TRACKING_NUMBERS.getColumnValue()
    };

    /**
     * Full list of order columns that a caller can pass in as availableColumns for the column
     * picker.
     */
    public final static SemiAbstractTableColumn[] ALL_AVAILABLE_COLUMNS = {
            OrderTableColumn.ORDER_ISSUES.getColumnValue(),
            OrderTableColumn.PRIMARY_ID.getColumnValue(),
            OrderTableColumn.ORDER_NUMBER.getColumnValue(),
            OrderTableColumn.IS_ALREADY_IMPORTED.getColumnValue(),
            OrderTableColumn.SOURCE.getColumnValue(),
            OrderTableColumn.STORE.getColumnValue(),
            OrderTableColumn.TO_SHIP.getColumnValue(),
            OrderTableColumn.HAS_SHIPPED.getColumnValue(),
            OrderTableColumn.SHIP_TO_ADDRESS_1.getColumnValue(),
            OrderTableColumn.SHIP_TO_ADDRESS_2.getColumnValue(),
            OrderTableColumn.SHIP_TO_CITY.getColumnValue(),
            OrderTableColumn.SHIP_TO_COMPANY.getColumnValue(),
            OrderTableColumn.SHIP_TO_COUNTRY.getColumnValue(),
            OrderTableColumn.SHIP_TO_EMAIL.getColumnValue(),
            OrderTableColumn.SHIP_TO.getColumnValue(),
            OrderTableColumn.SHIP_TO_NAME.getColumnValue(),
            OrderTableColumn.SHIP_TO_PHONE.getColumnValue(),
            OrderTableColumn.SHIP_TO_STATE.getColumnValue(),
            OrderTableColumn.SHIP_TO_ZIP.getColumnValue(),
            OrderTableColumn.BILL_TO_ADDRESS_1.getColumnValue(),
            OrderTableColumn.BILL_TO_ADDRESS_2.getColumnValue(),
            OrderTableColumn.BILL_TO_CITY.getColumnValue(),
            OrderTableColumn.BILL_TO_COMPANY.getColumnValue(),
            OrderTableColumn.BILL_TO_COUNTRY.getColumnValue(),
            OrderTableColumn.BILL_TO_EMAIL.getColumnValue(),
            OrderTableColumn.BILL_TO.getColumnValue(),
            OrderTableColumn.BILL_TO_NAME.getColumnValue(),
            OrderTableColumn.BILL_TO_PHONE.getColumnValue(),
            OrderTableColumn.BILL_TO_STATE.getColumnValue(),
            OrderTableColumn.BILL_TO_ZIP.getColumnValue(),
            OrderTableColumn.VALIDATED.getColumnValue(),
            OrderTableColumn.BILLED_SHIP_COST.getColumnValue(),
            OrderTableColumn.BILLED_SHIP_COST_CURRENCY.getColumnValue(),
            OrderTableColumn.INSURANCE_VALUE.getColumnValue(),
            OrderTableColumn.INSURANCE_VALUE_CURRENCY.getColumnValue(),
            OrderTableColumn.THIRD_PARTY_INSURANCE_STATUS.getColumnValue(),
            OrderTableColumn.THIRD_PARTY_INSURANCE_ID.getColumnValue(),
            OrderTableColumn.ORDER_DATE.getColumnValue(),
            OrderTableColumn.ORDER_DATE_DATE_ONLY.getColumnValue(),
            OrderTableColumn.ORDER_DATE_TIME_ONLY.getColumnValue(),
            OrderTableColumn.IMPORT_DATE.getColumnValue(),
            OrderTableColumn.IMPORT_DATE_DATE_ONLY.getColumnValue(),
            OrderTableColumn.IMPORT_DATE_TIME_ONLY.getColumnValue(),
            OrderTableColumn.TOTAL.getColumnValue(),
            OrderTableColumn.TOTAL_CURRENCY.getColumnValue(),
            OrderTableColumn.SHIP_VIA.getColumnValue(),
            OrderTableColumn.SHIP_TYPE.getColumnValue(),
            OrderTableColumn.SHIPPING_METHOD.getColumnValue(),
            OrderTableColumn.SHIPPED_WITH_ACCOUNT.getColumnValue(),
            OrderTableColumn.SHIPPER.getColumnValue(),
            OrderTableColumn.SHIP_DATE.getColumnValue(),
            OrderTableColumn.SHIP_DATE_DATE_ONLY.getColumnValue(),
            OrderTableColumn.SHIP_DATE_TIME_ONLY.getColumnValue(),
            OrderTableColumn.FUTURE_SHIP_DATE.getColumnValue(),
            OrderTableColumn.SHIP_COST.getColumnValue(),
            OrderTableColumn.SHIP_COST_CURRENCY.getColumnValue(),
            OrderTableColumn.CALCULATED_WEIGHT.getColumnValue(),
            OrderTableColumn.OVERRIDE_WEIGHT.getColumnValue(),
            OrderTableColumn.BOX_COUNT.getColumnValue(),
            OrderTableColumn.PO_NUMBER.getColumnValue(),
            OrderTableColumn.INVOICE_NUMBER.getColumnValue(),
            OrderTableColumn.MESSAGE.getColumnValue(),
            OrderTableColumn.CUSTOM_FIELD_1.getColumnValue(),
            OrderTableColumn.CUSTOM_FIELD_2.getColumnValue(),
            OrderTableColumn.CUSTOM_FIELD_3.getColumnValue(),
            OrderTableColumn.CUSTOM_FIELD_4.getColumnValue(),
            OrderTableColumn.CUSTOM_FIELD_5.getColumnValue(),
            OrderTableColumn.REFERENCE_1.getColumnValue(),
            OrderTableColumn.REFERENCE_2.getColumnValue(),
            OrderTableColumn.STATUS.getColumnValue(),
            OrderTableColumn.GIFT.getColumnValue(),
            OrderTableColumn.PRINT_STATUS.getColumnValue(),
            OrderTableColumn.DELIVERY_CONFIRMATION.getColumnValue(),
            OrderTableColumn.SIGNATURE_REQUIRED.getColumnValue(),
            OrderTableColumn.ADULT_SIGNATURE_REQUIRED.getColumnValue(),

            OrderTableColumn.WHOLE_POUNDS_WEIGHT.getColumnValue(),
            OrderTableColumn.OUNCES_ABOVE_WHOLE_POUNDS_WEIGHT.getColumnValue(),
            OrderTableColumn.ITEM_COUNT.getColumnValue(),
            OrderTableColumn.PRODUCT_DESCRIPTIONS.getColumnValue(),
            OrderTableColumn.PART_NUMBERS.getColumnValue(),
            OrderTableColumn.PICK_LOCATIONS.getColumnValue(),
            OrderTableColumn.PRODUCT_URL.getColumnValue(),
            OrderTableColumn.PRODUCT_CONDITION.getColumnValue(),
            OrderTableColumn.TRACKING_NUMBERS.getColumnValue(),
            OrderTableColumn.PRODUCT_PRICE.getColumnValue(),
            OrderTableColumn.PRODUCT_WEIGHT.getColumnValue(),
    };

    private final OrderBuffer buffer;
    /**
     * Current search set; sort() changes its ordering in place instead of replacing it.
     */
    private OrderSearchSet activeSet;
    /**
     * Row order after filtering, where index i is row i; null means stale, and the next getRowIds
     * call rebuilds it.
     */
    @Nullable
    private long[] orderIds;
    /**
     * Gathers reload requests from setReloadNeeded and the notification handlers into delayed
     * calls of reload().
     */
    @NotNull
    private final CallDelayer reloadDelayer;
    /**
     * Inverse of orderIds, rebuilt on every successful index load; the handlers use it to find
     * whether, and at which row, an order is shown.
     */
    private final HashMap<Long, Integer> idToRowMap = new HashMap<>();
    /**
     * Optional hook run at the start of every reload(), before the index is loaded.
     */
    private Runnable beforeReloadCallback;
    private final SemiAbstractTableColumn[] availableColumns;
    /**
     * Maps order id to a network node id, filled by updateOrderToNodeMapping and pruned by
     * clearOrderToNodes; used only to colour rows.
     */
    @NotNull
    private final Map<Long, String> orderToNetworkNode;

    public BufferedOrderTableModel(final OrderBuffer buffer, OrderSearchSet searchSet, SemiAbstractTableColumn[] availableColumns) {
        this.buffer = buffer;
        this.availableColumns = availableColumns;
        orderToNetworkNode = new ConcurrentHashMap<>();
        // Sets the search set while orderIds is still null, so the first row request does the
        // first index load.
        setSearchSet(searchSet);
        setActiveColumns(DEFAULT_COLUMNS);

        reloadDelayer = new CallDelayer("BufferedOrderTableModel Reload", new Runnable() {
            public void run() {
                reload();
            }
        }, 300, 1500);

        // Handlers are bound by method-name strings, so the @CallbackTarget methods below must
        // keep these exact names and stay public.
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidSave", "OrderDidSaveNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidDelete", "OrderDidDeleteNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidChangeNotification", null);
        // All three part-number notifications go to the same handler, which only repaints.
        NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange", "PartNumberDataDidCreateNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange", "PartNumberDataDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "itemPartDataDidChange", "PartNumberDataDidDeleteNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged", "PreferenceDidChangeNotification", null);
    }

    /**
     * Undoes every registration made in the constructor; call it when the table is discarded so
     * notifications stop reaching this model.
     */
    public void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Nulling orderIds forces a lazy reload on the next getRowIds; synchronized with getRowIds and
     * _loadIndex so a reader never sees the new set with old ids.
     */
    private synchronized void setSearchSet(OrderSearchSet searchSet) {
        activeSet = searchSet;
        orderIds = null;
    }

    /**
     * Applies the current sort columns to the new set through sort(), which also clears the ids.
     * It reloads at once only when the set differs from a copy of the old one. When they are
     * equal, the next row request still reloads lazily.
     */
    public void setUnsortedSearchSet(OrderSearchSet searchSet) {
        OrderSearchSet oldSet = activeSet.copy();
        activeSet = searchSet;
        sort();
        if (oldSet.equals(activeSet)) {
            return;
        }

        reload();
    }

    /**
     * Returns false when the id list is unchanged and true when orderIds and idToRowMap were
     * replaced; only the true path fires a table event.
     */
    private boolean _loadIndex() {
        final long t = System.currentTimeMillis();
        synchronized (this) {

            // The extra orders.trueid ordering goes on a copy, so activeSet keeps only the user's
            // sort columns.
            OrderSearchSet searchSetOrderByTrueId = activeSet.copy();
            searchSetOrderByTrueId.addOrderBy("orders.trueid");

            long[] newIds = buffer.getOrderIdsSortedByRelations(searchSetOrderByTrueId);

            // Early out: if the buffer returns exactly the stored array, e.g. [5, 9, 12] both
            // times, nothing is rebuilt and no event fires.
            if (orderIds != null && Arrays.equals(newIds, orderIds)) {
                CoreUtil.multiTock(t, 10, "Database index load (early out)");
                return false;
            }

            // Predicate filtering runs in memory and loads each candidate order from the buffer,
            // so its cost grows with the unfiltered result.
            Predicate predicate = activeSet.getPredicate();
            if (predicate == null) {
                orderIds = newIds;
            } else {
                orderIds = filterOrdersWithPredicate(newIds, predicate);
            }

            // Cleared before refilling, so ids that have left the result no longer resolve to a
            // row in the delete and change handlers.
            idToRowMap.clear();
            for (int i = 0; i < orderIds.length; i++) {
                idToRowMap.put(orderIds[i], i);
            }
        }
        CoreUtil.multiTock(t, 100, "Database index load");
        // The event is queued on the SWT thread after the lock is released, so this method can run
        // on a non-UI thread such as the delayer's.
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
        return true;
    }

    @CallbackTarget
    public void handlePreferenceChanged(@NotNull Notification notification) {
        // Compares by identity with the registry key, and repaints without reloading because the
        // row ids do not change.
        if (notification.getObject() == RegistryKey.WEIGHT_UNITS) {
            // Must refresh the table after change of unit system preference
            fireTableDataChanged();
        }
    }

    @CallbackTarget
    public void handleOrderDidSave(Notification notification) {
        // Every save schedules a reload, whether or not the saved order is currently a row.
        setReloadNeeded();
    }

    @CallbackTarget
    public void handleOrderDidDelete(@NotNull Notification notification) {
        // Deletions of orders that are not shown are ignored; only a shown id schedules a reload.
        Integer index;
        synchronized (idToRowMap) {
            index = idToRowMap.get(notification.getObject());
        }
        if (index != null) {
            reloadDelayer.callSoon();
        }
    }

    public void setReloadNeeded() {
        // Repeated calls go through the delayer rather than each running reload() directly.
        reloadDelayer.callSoon();
    }

    private void reload() {
        // Skips all work once the application is shutting down.
        if (Application.inShutDownState()) {
            return;
        }

        final long t = System.currentTimeMillis();
        if (beforeReloadCallback != null) {
            beforeReloadCallback.run();
        }
        // The boolean result of _loadIndex is not needed here, because _loadIndex fires the change
        // event itself.
        _loadIndex();
        CoreUtil.multiTock(t, 500, BufferedOrderTableModel.class.getSimpleName() + "#reload()");
    }

    @CallbackTarget
    public void handleOrderDidChange(@NotNull Notification notification) {
        // The notification object must be a Long order id, or the cast throws.
        Long id = (Long) notification.getObject();
        Integer index;
        synchronized (idToRowMap) {
            index = idToRowMap.get(id);
        }
        if (index != null) {
            // Repaints the shown row at once with the buffer's current data, then schedules a
            // reload because the change may move the order in the sort or take it out of the
            // filter.
            fireTableRowsUpdated(index, index);
            setReloadNeeded();
        }
    }

    @CallbackTarget
    public void itemPartDataDidChange(Notification notification) {
        // Repaints every row without reloading the id list.
        fireTableDataChanged();
    }

    // implementation of SemiAbstractTableModel

    @Override
    public void removeRows(@NotNull int[] rows) {
        // Rows are turned into ids with the current array before deleting, e.g. rows [0, 2] over
        // ids [5, 9, 12] delete [5, 12]. An out-of-range row throws
        // ArrayIndexOutOfBoundsException.
        long[] ids = new long[rows.length];
        long[] allIds = getRowIds();
        int i = 0;
        for (int row : rows) {
            ids[i++] = allIds[row];
        }
        removeTrueIds(ids);
    }

    public void removeTrueIds(@NotNull long[] ids) {
        // Deletes only in the buffer; orderIds and idToRowMap stay as they are until a later
        // reload.
        buffer.deleteOrders(ids);
    }

    @Override
    public int getRowCount() {
        // May trigger a synchronous index load when the ids are stale.
        return getRowIds().length;
    }

    @Override
    public boolean canGetValueImmediatelyAt(int rowIndex, int columnIndex) {
        // Rows past the end count as immediate because getValueAt returns null for them; otherwise
        // the answer is whether the buffer already holds the order.
        return rowIndex >= getRowIds().length || buffer.isLoadedOrderByPK(getRowIds()[rowIndex]);
    }

    @Override
    @Nullable
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Returns null for rows past the end of the id array and for orders the buffer does not
        // return.
        if (rowIndex >= getRowIds().length) {
            return null;
        }
        Order o = buffer.getOrderByPK(getRowIds()[rowIndex]);
        if (o == null) {
            return null;
        }
        // Every active column must be an OrderTableColumnValue, or this cast throws.
        OrderTableColumnValue column = (OrderTableColumnValue) getColumn(columnIndex);
        final long t = System.currentTimeMillis();
        Object valueFromColumn = column.getValueFrom(o);

        // Image columns yield an image name, which is turned into an Image here; a null name stays
        // null.
        if (valueFromColumn != null && column.getColumnClass() == Image.class) {
            valueFromColumn = Images.imageWithName((String) valueFromColumn);
        }
        CoreUtil.multiTock(t, 1000, String.format("OrderTable.getValueAt(%s, %s) for column %s", rowIndex, columnIndex,
                column.getColumnDescription()));
        return valueFromColumn;
    }

    @Override
    public boolean isColumnSortable(int index) {
        // Every column accepts sorting.
        return true;
    }

    @Override
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public void sort() {
        // The ordering is rebuilt from scratch from the sort columns. Each column starts ascending
        // and switches to descending when its direction entry is 1. For example, columns [3, 1]
        // with directions [0, 1] sort by column 3 ascending, then by column 1 descending.
        activeSet.clearOrderBy();
        int idx = 0;
        for (Integer orderIndex : getSortColumnIndexes()) {
            activeSet.setOrderByDirection(SearchSet.SortDirection.ASCENDING);
            if (getSortDirection().get(idx++) == 1) {
                activeSet.setOrderByDirection(SearchSet.SortDirection.DESCENDING);
            }

            // Out-of-range indexes are skipped but still use up their direction entry, so
            // directions stay matched to their columns.
            if (orderIndex >= 0 && orderIndex < getColumnCount()) {
                ((OrderTableColumnValue) getColumn(orderIndex)).applySort(activeSet);
            }
        }
        // Re-setting the same object only clears the ids, so the new ordering takes effect on the
        // next getRowIds.
        setSearchSet(activeSet);
    }

    public long getRowId(int rowIndex) {
        // Throws ArrayIndexOutOfBoundsException for a row past the end; getForegroundRowColor
        // relies on this.
        return getRowIds()[rowIndex];
    }

    @NotNull
    public synchronized long[] getRowIds() {
        // Loads under this object's monitor, the same one _loadIndex takes, so concurrent callers
        // wait for a single load.
        if (orderIds == null) {
            _loadIndex();
        }
        assert orderIds != null;
        // Returns the internal array itself, so callers must not modify it.
        return orderIds;
    }

    @Override
    public SemiAbstractTableColumn[] getAvailableColumns() {
        return availableColumns;
    }

    @Override
    public int getColumnMinimumWidth(int columnIndex) {
        return getActiveColumns()[columnIndex].getColumnMinimumWidth();
    }

    @Override
    public int getColumnMaximumWidth(int columnIndex) {
        return getActiveColumns()[columnIndex].getColumnMaximumWidth();
    }

    public boolean isReloading() {
        // Reports whether a reload is pending in the delayer, not whether an index load is
        // currently running.
        return reloadDelayer.isTriggered();
    }

    public void setBeforeReloadCallback(Runnable callback) {
        // Runs at the start of every reload(), on whatever thread runs that reload.
        beforeReloadCallback = callback;
    }

    @Override
    @Nullable
    public Color getForegroundRowColor(int rowIndex) {
        long orderId;
        // Rows beyond the current id array get the default colour rather than an exception.
        try {
            orderId = getRowId(rowIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        Order o = buffer.getOrderByPK(orderId);
        if (o == null) {
            return null;
        }
        String hexColor = null;
        // A soft lock by another node takes precedence over the selection mapping; null from
        // either source means the default colour.
        if (OrderService.isSoftLockedBySomeOtherNode(o)) {
            hexColor = NetworkNodeColorManager.getInstance().getColorByNodeId(o.getSoftLockNodeId());
        } else if (orderToNetworkNode.containsKey(orderId)) {
            hexColor = NetworkNodeColorManager.getInstance().getColorByNodeId(orderToNetworkNode.get(orderId));
        }
        if (hexColor != null) {
            return Colors.getInstance().colorWithHexString(hexColor);
        } else {
            return null;
        }
    }

    public void updateOrderToNodeMapping(String nodeId, @NotNull long[] selectedIds) {
        // Replaces the node's previous selection. The same call also drops mappings for nodes the
        // network manager no longer knows.
        clearOrderToNodes(nodeId);
        for (long orderId : selectedIds) {
            orderToNetworkNode.put(orderId, nodeId);
        }
    }

    public void refreshTableColoring() {
        // With null, no mapping matches by node id, so only mappings whose node is no longer known
        // are removed. Then every row is repainted as an appearance-only change.
        clearOrderToNodes(null);
        fireTableChanged(OrdersTableModelEvent.newAllRowsOnlyAppearanceChange(this));
    }

    // Drops mappings of the given node and of nodes no longer known to the network manager
    private void clearOrderToNodes(String nodeId) {
        // Keys are collected first and removed in a second pass, after the scan over the key set.
        ArrayList<Long> toRemove = new ArrayList<Long>();
        for (Long orderId : orderToNetworkNode.keySet()) {
            String networkNodeId = orderToNetworkNode.get(orderId);
            if (networkNodeId.equals(nodeId) || NetworkManager.getSharedNetworkManager().getNodeById(networkNodeId) == null) {
                toRemove.add(orderId);
            }
        }
        for (Long keyToRemove : toRemove) {
            orderToNetworkNode.remove(keyToRemove);
        }
    }

    @NotNull
    private long[] filterOrdersWithPredicate(@NotNull long[] newIds, @NotNull Predicate predicate) {
        ArrayList<Long> filteredList = new ArrayList<Long>();
        for (long id : newIds) {
            if (predicate.apply(buffer.getOrderByPK(id))) {
                filteredList.add(id);
            }
        }
        return CoreUtil.toLong(filteredList);
    }
}
