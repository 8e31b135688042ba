/*
 * Merges two or more orders into one master order. call() first checks every non-master id against
 * the master, so one rejected pair throws IllegalArgumentException before any order is changed. It
 * then moves each child's boxes onto the master while holding both orders' locks, and returns the
 * master reloaded from OrderBuffer. A child split off the master loses that SPLIT link and is
 * deleted if it has no children of its own; any other child is linked to the master as a COMBINE
 * child.
 */
package com.selsavio.orders;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.orders.OrderRelationType;
import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CombineOrdersTask extends Task<Order> {
    public static final String ERROR_ORDERS_CANT_COMBINE = "These orders can't be combined.";

    /**
     * Ids of every order taking part, and it must hold at least two entries.
     */
    private final long trueids[];
    private long masterId;

    /**
     * The first id in the array becomes the master.
     */
    public CombineOrdersTask(@NotNull final long[] trueids) {
        this(trueids, trueids[0]);
    }

    public CombineOrdersTask(@NotNull final long[] trueids, long masterId) {
        this.masterId = masterId;
        if (trueids.length < 2) throw new IllegalArgumentException("Should be at least 2 orders to combine");
        this.trueids = trueids;
    }

    @Override
    @Nullable
    public Order call() throws Exception {
        // All pairs are checked before any is combined, so a failed check leaves every order as it
        // was.
        checkCombine();
        combine();
        // Returns the master as reloaded from the buffer, not the instance that was locked while
        // combining.
        return OrderBuffer.getInstance().getOrderByPK(masterId);
    }

    private void combine() {
        for (final long trueid : trueids) {
            // The master id is skipped so an order is never combined into itself.
            if (trueid != masterId) combine(masterId, trueid);
        }
    }

    private void checkCombine() {
        for (final long trueid : trueids) {
            if (trueid != masterId) checkCombine(masterId, trueid);
        }
    }

    private void checkCombine(long masterId, long childId) {
        Order master = OrderBuffer.getInstance().getOrderByPK(masterId);
        Order child = OrderBuffer.getInstance().getOrderByPK(childId);
        // A pair is rejected if either order is missing, if the child's parent is a different
        // order, or if the child's parent relation is anything other than SPLIT. For example, a
        // child split off this master passes, but a child already COMBINEd into it fails.
        if (master == null || child == null || childHasAnotherParent(master, child) || (child.getParentRelation() != null && !child.getParentRelation().getRelationType().equals(OrderRelationType.SPLIT))) {
            throw new IllegalArgumentException(ERROR_ORDERS_CANT_COMBINE);
        }

    }

    private boolean childHasAnotherParent(@NotNull final Order master, @NotNull final Order child) {
        // Compares the from-unique-id of the child's parent relation with the master's unique id
        // as a string. A child with no parent relation has no other parent.
        return (child.getParentRelation() != null && !OrderRelationService.getEffectiveFromUniqueId(child.getParentRelation()).equals(master.getUniqueId().toString()));
    }

    private void combine(long masterId, long childId) {
        // The master is locked before the child, and the nested finally blocks release the two
        // locks in reverse order. A missing master or child skips the pair.
        Order master = OrderBuffer.getInstance().getAndLockOrder(masterId);
        if (master == null) return;
        try {
            Order child = OrderBuffer.getInstance().getAndLockOrder(childId);
            if (child == null) return;
            try {
                // Boxes are removed from the child before they are added to the master, so a box
                // belongs to only one order at a time.
                OrderBox[] boxes = child.getBoxes();
                child.removeAllBoxes();
                for (OrderBox box : boxes) {
                    master.addBox(box);
                }
                for (OrderRelation relation: master.getChildRelations()) {
                    if (OrderRelationService.getEffectiveToUniqueId(relation).equals(child.getUniqueId().toString()) &&
                            relation.getRelationType().equals(OrderRelationType.SPLIT)) {
                        master.removeChildRelation(child, relation);
                        // A child left with no children of its own is deleted. Setting it to null
                        // skips the COMBINE link below.
                        if (child.getChildRelations().size() == 0) {
                            OrderBuffer.getInstance().deleteOrders(new long[]{child.getTrueIdLong()});
                            child = null;
                        }
                        break;
                    }
                }
                // Reached when there was no SPLIT relation to this child, or when the child still
                // has children.
                if (child != null) {
                    master.addChild(child, OrderRelationType.COMBINE);
                }
            }
            finally {
                OrderBuffer.getInstance().releaseOrderLock(child);
            }
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(master);
        }
    }
}
