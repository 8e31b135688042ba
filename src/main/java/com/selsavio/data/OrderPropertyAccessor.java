/*
 * Deprecated accessor type that fixes ExplicitPropertyAccessor's owner type to Order and adds
 * nothing of its own.
 */
package com.selsavio.data;

import com.selsavio.cordage.orders.Order;

@Deprecated
public class OrderPropertyAccessor<V> extends ExplicitPropertyAccessor<Order, V> {
}
