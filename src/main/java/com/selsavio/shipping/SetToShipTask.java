/*
 * Runs as a background task that marks a batch of orders as to ship while reporting progress. It
 * keeps only orders that are neither shipped nor already set to ship, fires the BEFORE_SHIPPING
 * automation for that set, and counts the filtered-out ids as already done. It then works through
 * the rest, preferring orders whose lock is free, and checks for cancellation before each order.
 */
package com.selsavio.shipping;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetToShipTask extends BackgroundTask {

    @Nullable
    long[]      targetIds   = null;

    public SetToShipTask(@NotNull long[] targetIds) {
        super("Setting To Ship");
        this.targetIds = targetIds;
        this.totalWork = targetIds.length;
    }

    @Override
    public Object call() throws Exception {
        OrderBuffer buffer = OrderBuffer.getInstance();
        long[] realIds = buffer.filterOrders(targetIds, OrderBuffer.SEARCH_SET_NOT_SHIPPED_NOT_TO_SHIP);
        AutomationManager.getInstance().trigger(AutomationTrigger.BEFORE_SHIPPING, realIds);
        // Example: 10 targets of which 7 pass the filter start at workDone 3, so the dialog shows
        // 7 left.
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
                // The non-blocking attempt returns false when the lock is busy; on success,
                // continue outer restarts the scan from the front and checks for cancellation
                // again.
                if (CoreShipHandler.setToShip(todoList.get(i), false)) {
                    todoList.remove(i);
                    workDone++;
                    continue outer;
                }
            }
            // Reached only when every remaining order was busy; the blocking call is expected to
            // succeed, so false is treated as impossible.
            if (CoreShipHandler.setToShip(todoList.get(0), true)) {
                todoList.remove(0);
                workDone++;
            } else {
                throw new AssertionError("Unable to acquire order lock for set to ship.");
            }
        }
        return null;
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    @NotNull
    public String getWorkTask() {
        // Counts down from the number of orders that passed the filter.
        return String.format("Preparing to ship (%d left)...", totalWork - workDone);
    }



}
