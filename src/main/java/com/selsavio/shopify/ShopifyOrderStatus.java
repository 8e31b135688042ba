/*
 * Maps each Shopify order status to the filter field it belongs to (financial_status or
 * fulfillment_status), a display label and the raw status value. getByValue turns a raw value back
 * into its constant.
 */
package com.selsavio.shopify;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ShopifyOrderStatus {
    AUTHORIZED("financial_status", "Authorized", "authorized"), PAID("financial_status", "Paid", "paid"),
    PARTIALLY_REFUNDED("financial_status", "Partially Refunded", "partially_refunded"),
    PARTIALLY_PAID("financial_status", "Partially Paid", "partially_paid"),
    PENDING("financial_status", "Pending", "pending"), REFUNDED("financial_status", "Refunded", "refunded"),
    UNPAID("financial_status", "Unpaid", "unpaid"), VOIDED("financial_status", "Voided", "voided"),
    FULFILLED("fulfillment_status", "Fulfilled", "fulfilled"), NOT_FULFILLED("fulfillment_status", "Not Fulfilled", "not_fulfilled"),
    PARTIALLY_FULFILLED("fulfillment_status", "Partially Fulfilled", "partially_fulfilled"), UNFULFILLED("fulfillment_status", "Unfulfilled", "unfulfilled");
	public String filterName;// filter field name (financial_status or
								// fulfillment_status)

	public String name;// status name for display

	/**
	 * Raw status string that getByValue compares against, case-sensitively and exactly.
	 */
	public String value;

	private ShopifyOrderStatus(String filterName, String name, String value) {
		this.filterName = filterName;
		this.name = name;
		this.value = value;
	}

	@Nullable
	public static ShopifyOrderStatus getByValue(@NotNull String value) {
		// Linear scan over all twelve constants. For example "paid" yields PAID, while "Paid"
		// matches nothing.
		for (ShopifyOrderStatus orderStatus : values()) {
			if (orderStatus.value.equals(value))
				return orderStatus;
		}
		// Null means no constant carries this exact value, so callers must handle an unknown
		// status.
		return null;
	}
}
