package com.selsavio.cordage.orders;

/**
 * Billing states of an order in the online order service; the lower case names are the codes the
 * service uses.
 */
public enum BillingStatus {
	/**
	 * The constant names give the service codes in lower case; for example, PARTIALLY_PAID is
	 * partially_paid.
	 */
	PENDING,
	PAID,
	PARTIALLY_PAID,
	REFUNDED,
	PARTIALLY_REFUNDED,
	CANCELLED
}
