/*
 * Persistence peer for order relations, matching stored rows by their effective end ids and
 * relation type and deleting a unique id's outgoing relations apart from a kept list.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.model.DatabaseModelEntryPeer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OrderRelationPeer extends DatabaseModelEntryPeer<OrderRelation> {

    private static OrderRelationPeer instance = null;

    /**
     * The constructor is public, so instances besides the one held by getInstance can be created.
     */
    public OrderRelationPeer() {
        super(OrderRelation.META);
    }

    public static synchronized OrderRelationPeer getInstance() {
        if (instance == null) {
            instance = new OrderRelationPeer();
        }
        return instance;
    }

    @Override
    @NotNull
    public OrderRelation create() {
        return new OrderRelation();
    }

    @Override
    @NotNull
    public OrderRelation match(OrderRelation orderRelation) throws SQLException {
        // Uses the effective ids rather than the raw fields, so it finds the same row however each
        // end was filled in.
        List<OrderRelation> found = query(
                "from_unique_id = ? AND " +
                        "to_unique_id = ? AND " +
                        "relation_type = ?",
                OrderRelationService.getEffectiveFromUniqueId(orderRelation),
                OrderRelationService.getEffectiveToUniqueId(orderRelation),
                orderRelation.getRelationTypeCode().intValue()
        );
        // Returns the first stored match, or the argument itself when none exists, so the result
        // is never null.
        return found.size() > 0 ? found.get(0) : orderRelation;
    }

    public void removeEntriesForUniqueIdExcept(@NotNull Connection c, @NotNull String uniqueId, List<OrderRelation> exceptions) throws SQLException {
        // Deletes every relation whose from end is this unique id, except those in exceptions.
        this.removeAllEntriesExcept(c, exceptions,
                "from_unique_id = ?",
                uniqueId);
    }

}
