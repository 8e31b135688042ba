/*
 * Background task that goes through order true ids in the given order, skipping orders OrderBuffer
 * cannot find and orders that have shipped. It stores each remaining order's issues, taken from
 * its shipping module's UI provider, in an insertion-ordered map. It also records whether any
 * processed order is incomplete. Cancellation or application shutdown stops it between orders, and
 * the entries gathered so far stay in the map.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.ShippingModuleUI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IssuesCollectTask extends BackgroundTask {


    private final long[] trueids;
    
    private boolean isIncomplete = false;
    
    /**
     * LinkedHashMap keeps entries in id order; getIssuesPerOrders returns this same map, not a
     * copy.
     */
    private final Map<Order, List<OrderIssue>> issuesPerOrders = new LinkedHashMap<Order, List<OrderIssue>>();


    public IssuesCollectTask(long[] trueids) {
        super("Collecting issues...");
        this.setQuiet(true);
        this.setQuietThreshold(500L);
        this.trueids = trueids;
    }


    @NotNull
    public Map<Order, List<OrderIssue>> getIssuesPerOrders() {
        return issuesPerOrders;
    }


    @Override
    public Object call() throws Exception {
        for (final long trueid : this.trueids) {
            // Checked before each order; after acknowledging, the loop stops and earlier entries
            // remain.
            if (this.isCancelling() || Application.inShutDownState()) {
                this.acknowledgeCancel();
                break;
            }
            this.processOrder(trueid);
        }
        // Results are read through getIssuesPerOrders, not from this return value.
        return null;
    }


    private void processOrder(final long trueid) {

        final Order order = OrderBuffer.getInstance().getOrderByPK(trueid);
        if (order == null) {
            return;
        }
        if (order.hasShipped()) {
            return;
        }
        if (!this.isIncomplete && order.isIncomplete()) {
            this.isIncomplete = true;
        }
        // The module's UI provider is cast to ShippingModuleUI; an order seen twice overwrites its
        // entry.
        this.issuesPerOrders.put(order, ((ShippingModuleUI) OrderService.getShippingModule(order).getShippingModuleUIProvider()).getIssues(order));
    }


    @Override
    public boolean isCancelAllowed() {
        return true;
    }

}
