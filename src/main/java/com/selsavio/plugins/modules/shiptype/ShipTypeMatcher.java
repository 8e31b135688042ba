/*
 * Chooses an order's target ship type; null means no match.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.cordage.orders.Order;

public interface ShipTypeMatcher {

    ShipType getMatchForOrder(Order order);

}
