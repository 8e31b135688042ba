package com.selsavio.cordage.orders;

/**
 * Shipping states of an order in the online order service; the lower case names are the codes the
 * service uses.
 */
public enum ShippingStatus {
	/**
	 * Lower-cased, each name is the service's code, e.g. "partially_fulfilled".
	 */
	UNFULFILLED,
	PARTIALLY_FULFILLED,
	FULFILLED
}
