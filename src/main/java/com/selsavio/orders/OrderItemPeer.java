/*
 * A single shared persistence peer for order items, built on DatabaseModelEntryPeer from the item
 * metadata, which adds a box-number check on save plus helpers to load items and delete those in
 * one box.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderItemPeer extends DatabaseModelEntryPeer<OrderItem> {
    private static OrderItemPeer instance = null;

    private OrderItemPeer() {
        super(OrderItem.META);
    }

    public static synchronized OrderItemPeer getInstance() {
        if (instance == null) {
            instance = new OrderItemPeer();
        }
        return instance;
    }

    @NotNull
    @Override
    public OrderItem create() {
        return new OrderItem();
    }

    @Override
    public void save(@NotNull final Connection c, @NotNull final OrderItem entry) throws SQLException {
        // Rejects an item without a box number before anything reaches the database.
        if (!entry.getBoxNumber().isSet()) {
            throw new IllegalStateException("Item does not have a box number.");
        }
        super.save(c, entry);
    }

    @NotNull
    public OrderItem[] loadItems(@NotNull final Connection c, @NotNull final SearchSet searchSet) throws SQLException {
        return loadEntries(c, searchSet).toArray(new OrderItem[0]);
    }

    public void removeItemsInBoxExcept(@NotNull final Connection c, final long trueid, final long boxnumber, @NotNull final List exceptions) throws SQLException {
        // Matches on the second and third properties with the true id and box number written
        // straight into the text; for example, true id 42 and box 3 give "<col>=42 AND <col>=3".
        final SearchSet baseSet = new SearchSet(getTableName(), getProperties()[1].getColumnIdentifier() + "=" + trueid + " AND " + getProperties()[2].getColumnIdentifier() + "=" + boxnumber);
        removeAllEntriesExcept(c, baseSet, exceptions);
    }
}
