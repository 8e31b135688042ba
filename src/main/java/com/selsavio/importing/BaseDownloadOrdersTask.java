/*
 * Serves as a common base for order-download tasks: subclasses supply the downloaded orders
 * through getOrders, and all of them report "Downloading orders..." as their work label.
 */
package com.selsavio.importing;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BaseDownloadOrdersTask extends Task<Object> {
    /**
     * Call first.
     * @return Orders that downloaded
     */

    abstract public List<Order> getOrders();

    @NotNull
    @Override
    public String getWorkTask() {
        return "Downloading orders...";
    }
}
