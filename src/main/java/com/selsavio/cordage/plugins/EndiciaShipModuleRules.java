/*
 * Adds two Endicia checks to the general order rules. One flags an order whose shipping address is
 * missing or lacks a usable postal code; the other flags an order with a box that has no weight.
 * Each check appends error issues to the list it is given.
 */
package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The checks of orders shipped with postage printed through Endicia: the general ones, a
 * shipping address with a postal code, and a weight for each box.
 */
public class EndiciaShipModuleRules extends ShippingModuleRules {

	@Override
	@NotNull
	public List<OrderIssueRule> rules() {
		// The list from super.rules() is added to, so it must be mutable; the general checks stay
		// first.
		List<OrderIssueRule> rules = super.rules();
		rules.add(new ShippingAddressRule());
		rules.add(new BoxWeightRule());
		return rules;
	}

	static class ShippingAddressRule extends OrderIssueRule<Order> {
		@Override
		protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
			OrderAddress shippingAddress = order.getShippingAddress();
			if (shippingAddress == null) {
				issues.add(OrderIssue.with().error()
						.message("Missing Shipping address.")
						.at(OrderFieldDescriptions.shippingAddressFieldDescription));
			} else if (shippingAddress.getZip() == null || shippingAddress.getZip().isEmptyOrNA()) {
				issues.add(OrderIssue.with().error()
						.message("Missing postal code in shipping address.")
						.at(OrderFieldDescriptions.shippingAddressFieldDescription));
			}
		}
	}

	static class BoxWeightRule extends OrderIssueRule<Order> {
		@Override
		protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
			// Only visible boxes are checked.
			for (OrderBox box : order.getVisibleBoxes()) {
				DBWeight weight = box.getWeight();
				// A null, unset or zero weight all count as missing.
				if (weight == null || !weight.isSet() || weight.isZero()) {
					issues.add(OrderIssue.with().error()
							.message("A box has no weight."));
					// Stops at the first weightless box, so three such boxes still give one issue.
					return;
				}
			}
		}
	}
}
