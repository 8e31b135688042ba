/*
 * Deprecated callback that writes one value into an order.
 */
package com.selsavio.data;

import com.selsavio.cordage.orders.Order;

@Deprecated
public interface OrderValueSetter {
    void setValue(Order order, Object value);
}
