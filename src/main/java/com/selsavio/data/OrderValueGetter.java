/*
 * Deprecated callback that reads one value from an order.
 */
package com.selsavio.data;

import com.selsavio.cordage.orders.Order;

@Deprecated
public interface OrderValueGetter {
    Object getValue(Order order);
}
