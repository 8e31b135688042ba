package com.selsavio.cordage.usps;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.OrderIssueRule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderFieldDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Order checks for USPS labels: the inherited rules, then a from address and a shipping address
 * with a zip code.
 */
public class USPSShipModuleRules extends ShippingModuleRules {

	@Override
	@NotNull
	public List<OrderIssueRule> rules() {
		List<OrderIssueRule> rules = new ArrayList<OrderIssueRule>();
		// The inherited rules come first, then the USPS address rule.
		rules.addAll(super.rules());
		rules.add(new AddressRule());
		return rules;
	}

	/**
	 * Besides the addresses, the shipping address needs a zip code.
	 */
	static class AddressRule extends ShippingModuleRules.AddressRule {
		@Override
		protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
			// The inherited address issues are added before the zip code one.
			super.collectIssuesFor(order, issues);
			OrderAddress shippingAddress = order.getShippingAddress();
			// When there is no shipping address, no zip issue is added here. A zip that
			// isEmptyOrNA counts as missing.
			if (shippingAddress != null && (shippingAddress.getZip() == null || shippingAddress.getZip().isEmptyOrNA()))
				issues.add(OrderIssue.with().error()
						.message("Missing zip code in shipping address.")
						.at(OrderFieldDescriptions.shippingAddressFieldDescription));
		}
	}
}
