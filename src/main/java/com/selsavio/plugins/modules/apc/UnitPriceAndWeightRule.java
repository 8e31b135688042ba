package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.OrderIssueRule;
import com.selsavio.orders.CoreOrderItemService;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The customs form of an APC shipment lists each item with its value and weight, so every item
 * needs a unit price and a unit weight.
 */
class UnitPriceAndWeightRule extends OrderIssueRule<Order> {
	@Override
	protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
		for (OrderItem item : order.getItems()) {
			// Discount lines are skipped and need neither a price nor a weight.
			if (CoreOrderItemService.isEffectiveDiscount(item)) {
				continue;
			}
			// Price and weight are checked separately, so one item can add two errors. A missing
			// part number shows as empty text in the message.
			if (!item.getEffectiveUnitPrice().isSet()) {
				issues.add(OrderIssue.with().error()
						.message(String.format("Item %s requires a Unit Price for the customs form.", item.getPartNumber().toString(""))));
			}
			if (!item.getEffectiveUnitWeight().isSet()) {
				issues.add(OrderIssue.with().error()
						.message(String.format("Item %s requires a Unit Weight for the customs form.", item.getPartNumber().toString(""))));
			}
		}
	}
}
