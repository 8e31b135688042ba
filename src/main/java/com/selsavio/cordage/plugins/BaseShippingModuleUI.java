package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.Order;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the shipping module UIs: holds the module's rules, which give the issues shown on
 * orders.
 */
public abstract class BaseShippingModuleUI implements ShippingModuleUIProvider {

	@NotNull
	protected final ShippingModuleRules shippingModuleRules;

	protected BaseShippingModuleUI(@NotNull ShippingModuleRules shippingModuleRules) {
		this.shippingModuleRules = shippingModuleRules;
	}

	@Override
	@NotNull
	public List<OrderIssue> getIssues(@NotNull Order order) {
		// Issues come only from the rules given at construction; subclasses change them by passing
		// other rules.
		return shippingModuleRules.getIssues(order);
	}

	/**
	 * Shows the tracking window without a particular provider.
	 */
	@Override
	public void showTrackingWindow(String[] trackingNumbers, Long[] orders) {
		// Null stands for no particular provider.
		showTrackingWindow(trackingNumbers, orders, null);
	}

	/**
	 * @throws UnsupportedOperationException the module sells no postage.
	 */
	@Override
	public void openBuyPostageDialog() {
		// Modules that sell postage must override this.
		throw new UnsupportedOperationException("This module sells no postage.");
	}
}
