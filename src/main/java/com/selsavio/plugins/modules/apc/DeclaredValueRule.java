/*
 * Adds one error per box of an order whose effective declared value is unset; an order without
 * boxes gets none.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.OrderIssueRule;
import com.selsavio.orders.OrderBoxService;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Every box of an APC shipment goes through customs and needs a declared value.
 */
class DeclaredValueRule extends OrderIssueRule<Order> {
	@Override
	protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
		for (OrderBox box : order.getBoxes()) {
			if (!OrderBoxService.getEffectiveDeclaredValue(box).isSet()) {
				// The box is named by its visible number, giving e.g. Box 2 requires a Declared
				// Value for the customs form.
				issues.add(OrderIssue.with().error()
						.message(String.format("Box %d requires a Declared Value for the customs form.", box.getVisibleBoxNumber())));
			}
		}
	}
}
