/*
 * Builds a return order for one order. It locks the origin order, asks OrderService for the return
 * and saves any result as a copy through OrderBuffer, and the finally block releases the origin
 * lock. Returns null when the origin is missing or no return is produced.
 */
package com.selsavio.orders;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;

import org.jetbrains.annotations.Nullable;

public class CreateReturnTask extends Task<Order> {
    private long trueid;
    private boolean emailReturn;

    public CreateReturnTask(final long trueid, final boolean emailReturn) {
        super("Creating Return...");
        this.trueid = trueid;
        this.emailReturn = emailReturn;
    }

    @Override
    @Nullable
    public Order call() throws Exception {
        final Order origin = OrderBuffer.getInstance().getAndLockOrder(trueid);
        Order returnOrder = null;
        try {
            if (origin == null) return null;
            returnOrder = OrderService.addReturn(origin, emailReturn);
            if (returnOrder != null) {
                OrderBuffer.getInstance().saveOrderAsCopy(returnOrder);
            }
            return returnOrder;
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(origin);
        }
    }
}
