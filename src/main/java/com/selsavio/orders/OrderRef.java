/*
 * Holds an order true id in a mutable public field and converts arrays of ids to and from arrays
 * of holders, keeping their order and length.
 */
package com.selsavio.orders;

import org.jetbrains.annotations.NotNull;

public class OrderRef {
    public long trueid;

    public OrderRef(final long trueid) {
        this.trueid = trueid;
    }

    @NotNull
    public static OrderRef[] fromTrueids(@NotNull final long[] trueids) {
        final OrderRef[] orderRefs = new OrderRef[trueids.length];
        int i = 0;
        for (long id : trueids) {
            orderRefs[i++] = new OrderRef(id);
        }
        return orderRefs;
    }

    @NotNull
    public static long[] toTrueids(@NotNull final OrderRef[] orderRefs) {
        final long[] trueids = new long[orderRefs.length];
        int i = 0;
        for (OrderRef ref : orderRefs) {
            trueids[i++] = ref.trueid;
        }
        return trueids;
    }
}
