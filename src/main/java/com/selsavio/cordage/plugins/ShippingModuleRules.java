package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.OrderFieldDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The checks a shipping module runs on an order before shipping it. Subclasses add their rules
 * to those of the superclass.
 */
public class ShippingModuleRules {

	/**
	 * The rules, in the order they run.
	 */
	@NotNull
	public List<OrderIssueRule> rules() {
		// A new list is returned on each call and is empty in the base, so subclasses can add to
		// the list returned by super.
		return new ArrayList<OrderIssueRule>();
	}

	/**
	 * Every issue the rules find on the order.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public List<OrderIssue> getIssues(@NotNull Order order) {
		List<OrderIssue> issues = new ArrayList<OrderIssue>();
		// Rules are used raw, hence the unchecked warning. Issues are kept in rule order, with
		// none dropped.
		for (OrderIssueRule rule : rules()) {
			issues.addAll(rule.getIssues(order));
		}
		return issues;
	}

	/**
	 * Labels need a from address and a shipping address.
	 */
	protected static class AddressRule extends OrderIssueRule<Order> {
		public AddressRule() {
		}

		@Override
		protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
			// Both addresses are always checked, so one pass reports both errors.
			if (order.getEffectiveFromAddress() == null)
				issues.add(OrderIssue.with().error()
						.message("Missing From address.")
						.at(OrderFieldDescriptions.fromAddressFieldDescription));
			if (order.getShippingAddress() == null)
				issues.add(OrderIssue.with().error()
						.message("Missing Shipping address.")
						.at(OrderFieldDescriptions.shippingAddressFieldDescription));
		}
	}
}
