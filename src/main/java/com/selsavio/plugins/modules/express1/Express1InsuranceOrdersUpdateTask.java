package com.selsavio.plugins.modules.express1;

import com.selsavio.cordage.express1.Express1Insurance;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.orders.SearchDescription;

import org.jetbrains.annotations.NotNull;

/**
 * Insures the shipped boxes of orders with Express 1 insurance, or voids their insurance; only
 * boxes whose insurance type is Express 1's are touched.
 */
public class Express1InsuranceOrdersUpdateTask extends UpdateOrdersTask {

	/**
	 * What is done with the insurance of the orders' boxes.
	 */
	public enum TargetAction {
		UPDATE,
		VOID
	}

	/**
	 * Custom field of an order holding when its insurance was last sent.
	 */
	public static final String LAST_UPDATE_CUSTOM_FIELD = "EXPRESS1_INSURANCE_LAST_UPDATE";

	@NotNull private final Express1Insurance insurance;
	@NotNull private final TargetAction action;

	public Express1InsuranceOrdersUpdateTask(@NotNull Input input, @NotNull Express1Insurance insurance, @NotNull TargetAction action) {
		super(input);
		this.insurance = insurance;
		this.action = action;
	}

	@NotNull
	@Override
	public String getOrdersSource() {
		return insurance.getInsuranceType();
	}

	@NotNull
	@Override
	public String getLastUpdateOrderCustomField() {
		return LAST_UPDATE_CUSTOM_FIELD;
	}

	/**
	 * All shipped orders, whatever store they came from.
	 */
	@Override
	public SearchDescription targetSearch() {
		// The search has no store filter. Boxes are narrowed to Express 1 insurance further on,
		// not by this search.
		return new SearchDescription().shipped();
	}

	@Override
	public void sendUpdateRequests(@NotNull long[] ordersToUpdate) throws Exception {
		if (action == TargetAction.VOID) {
			// Voiding does not stamp LAST_UPDATE_CUSTOM_FIELD. Only insured orders record when
			// their insurance was sent.
			insurance.voidOrders(ordersToUpdate);
		} else {
			insurance.insureOrders(ordersToUpdate, false);
			updateOrdersLastUpdateTimestamp(ordersToUpdate);
		}
		// This is set only after the call returns, so it stays unchanged when insuring or voiding
		// throws.
		updateOrdersCount = ordersToUpdate.length;
	}
}
