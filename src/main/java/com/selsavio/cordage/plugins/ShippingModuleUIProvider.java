package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tracking.TrackingInformationProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user interface part of a shipping module: the issues it shows on orders, shipping activity,
 * tracking and postage windows.
 */
public interface ShippingModuleUIProvider {

	/**
	 * The issues the module's rules find on the order.
	 */
	@NotNull
	List<OrderIssue> getIssues(@NotNull Order order);

	/**
	 * Shows that the order is being shipped.
	 */
	void reportShippingActivity(@NotNull Order order);

	/**
	 * Ends the activity shown for the order with the given true id.
	 */
	void reportShippingDone(Long trueid);

	/**
	 * Shows the tracking information of the given tracking numbers (one per order id).
	 */
	void showTrackingWindow(String[] trackingNumbers, Long[] orders);

	/**
	 * Shows the tracking information of the given tracking numbers from the given provider.
	 */
	void showTrackingWindow(String[] trackingNumbers, Long[] orders, @Nullable TrackingInformationProvider trackingInformationProvider);

	/**
	 * Opens the window to buy postage for the module's account.
	 */
	void openBuyPostageDialog();

	/**
	 * Shows the accounts settings so the user can log in to, create or pick an account for the
	 * module.
	 */
	void showSettingsView(@NotNull ShippingModule shippingModule);
}
