package com.selsavio.cordage.stamps;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.OrderIssueRule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Order checks for Stamps.com labels: the inherited rules, then a from address, a shipping
 * address and, for customs, a content type.
 */
public class StampsShipModuleRules extends ShippingModuleRules {

	@Override
	@NotNull
	public List<OrderIssueRule> rules() {
		// A new list keeps the inherited rules ahead of the Stamps ones, and the list
		// super.rules() returned is left unchanged.
		List<OrderIssueRule> rules = new ArrayList<OrderIssueRule>();
		rules.addAll(super.rules());
		rules.add(new AddressRule());
		rules.add(new CustomsContentTypeRule());
		return rules;
	}

	/**
	 * International and APO/FPO packages carry a customs form, which needs a content type.
	 */
	static class CustomsContentTypeRule extends OrderIssueRule<Order> {
		@Override
		protected void collectIssuesFor(@NotNull Order order, @NotNull List<OrderIssue> issues) {
			OrderAddress shippingAddress = order.getShippingAddress();
			// APO/FPO addresses are domestic but still need a customs form. With no shipping
			// address, only the international check decides.
			boolean customs = CoreOrderService.isInternational(order) || (shippingAddress != null && shippingAddress.isAPOFPO());
			// The rule only fires for customs shipments, so a domestic order with no content type
			// passes.
			if (customs && OrderService.getEffectiveContentType(order).isEmpty())
				issues.add(OrderIssue.with().error()
						.message("Shipments that need a customs form require a Content Type.")
						.at(StampsOrder.getContentTypeFieldDescription()));
		}
	}
}
