/*
 * Runs as a background task that takes a batch of orders out of the to-ship state while reporting
 * progress. Only ids currently set to ship are kept and the rest are counted as done. It then
 * loops like SetToShipTask: each pass tries every remaining order without waiting for its lock,
 * and blocks on the first one only when none is free. stopShip does the change for one order under
 * its order lock and releases the lock in a finally block.
 */
package com.selsavio.shipping;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StopShipTask extends BackgroundTask {

    @Nullable
    long[]      targetIds   = null;

    public StopShipTask(@NotNull long[] targetIds) {
        super("Stop Ship");
        this.targetIds = targetIds;
        this.totalWork = targetIds.length;
    }

    @Override
    public Object call() throws Exception {
        OrderBuffer buffer = OrderBuffer.getInstance();
        long[] realIds = buffer.filterOrders(targetIds, OrderBuffer.SEARCH_SET_TOSHIP);
        // Example: 8 targets with 5 currently set to ship start at workDone 3, so the dialog shows
        // 5 left.
        workDone = targetIds.length - realIds.length;
        ArrayList<Long> todoList = CoreUtil.toLong(realIds);

        outer:
        while (todoList.size() > 0) {
            if (isCancelling()) {
                acknowledgeCancel();
                break;
            }
            // Prefer any order whose lock is free right now; only block when none is available.
            for (int i = 0; i < todoList.size(); i++) {
                // On success, continue outer restarts the scan and checks for cancellation again.
                if (stopShip(todoList.get(i), false)) {
                    todoList.remove(i);
                    workDone++;
                    continue outer;
                }
            }
            // Reached only when every remaining order was busy; a false result from the blocking
            // call is treated as impossible.
            if (stopShip(todoList.get(0), true)) {
                todoList.remove(0);
                workDone++;
            } else {
                throw new AssertionError("Unable to acquire order lock for stop ship.");
            }
        }
        return null;
    }

    public boolean stopShip(long trueid, boolean block) {
        OrderBuffer buffer = OrderBuffer.getInstance();
        Order o = buffer.getOrderByPK(trueid);
        // In non-blocking mode a busy lock returns false so the caller can move on to another
        // order.
        if (!block && !buffer.tryGetOrderLock(o)) {
            return false;
        }
        if (block) {
            // In blocking mode the order is fetched again by id and locked, replacing the copy
            // read above.
            o = buffer.getAndLockOrder(trueid);
        }
        // A missing order counts as handled, with no lock to release.
        if (o == null) {
            return true;
        }
        try {
            OrderService.setToShip(o, false, false);
        } finally {
            // Released in finally so the lock is given back even when setToShip throws.
            buffer.releaseOrderLock(o);
        }
        return true;
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    @NotNull
    public String getWorkTask() {
        return String.format("Stop shipping (%d left)...", totalWork - workDone);
    }



}
