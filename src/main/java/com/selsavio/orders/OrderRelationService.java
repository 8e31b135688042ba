/*
 * Helpers that read an order relation through its effective end ids: finding the parent, telling
 * whether one end is still open, filling that end with a given order, and attaching the relation
 * to an order as its parent link or as a child.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.CoreOrderRelationService;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.model.OrderPeer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderRelationService extends CoreOrderRelationService {
    @Nullable
    public static Order getEffectiveParent(@NotNull OrderRelation orderRelation) {
        Order parent = orderRelation.getParent();
        if (parent == null) {
            // Falls back to looking up the order by the effective from id when no parent object is
            // attached.
            parent = OrderPeer.getInstance().lookupByUniqueId(getEffectiveFromUniqueId(orderRelation));
        }
        return parent;
    }

    public static boolean isRelative(@NotNull OrderRelation orderRelation) {
        // True when exactly one end is null; both set or both null give false.
        return getEffectiveFromUniqueId(orderRelation) == null && getEffectiveToUniqueId(orderRelation) != null  ||
                getEffectiveToUniqueId(orderRelation) == null && getEffectiveFromUniqueId(orderRelation) != null;
    }

    public static OrderRelation relativeTo(@NotNull OrderRelation orderRelation, @NotNull Order order) {
        if (!isRelative(orderRelation)) {
            throw new IllegalStateException("Relation should be relative");
        }
        // Fills whichever end is null with the order's unique id and keeps the other end and the
        // relation type.
        return getEffectiveFromUniqueId(orderRelation) == null ?
                new OrderRelation(order.getUniqueId().toString(), getEffectiveToUniqueId(orderRelation), orderRelation.getRelationType()) :
                new OrderRelation(getEffectiveFromUniqueId(orderRelation), order.getUniqueId().toString(), orderRelation.getRelationType());
    }

    public static boolean isParentFor(@NotNull OrderRelation orderRelation, @NotNull Order order) {
        // The order is the to end of a complete relation, so the relation is its parent link.
        return !isRelative(orderRelation) && (order.getUniqueId().equals(DBString.of(getEffectiveToUniqueId(orderRelation))));
    }

    public static void addTo(@NotNull OrderRelation orderRelation, @NotNull Order order) {
        // Every relation that is not a parent link for the order, relative ones included, is added
        // as a child.
        if (isParentFor(orderRelation, order)) {
            order.setParentRelation(orderRelation);
        } else {
            order.addChildRelation(orderRelation);
        }
    }

    public static boolean matches(@NotNull OrderRelation orderRelation, @NotNull Order order) {
        // True when the order's unique id equals either end.
        return order.getUniqueId().equals(DBString.of(getEffectiveFromUniqueId(orderRelation))) ||
                order.getUniqueId().equals(DBString.of(getEffectiveToUniqueId(orderRelation)));
    }
}
