package com.selsavio.cordage.plugins.automation;

/**
 * An order (and optionally one of its items) passing through the steps of an automation rule.
 */
public class ActionObject {

	private final long orderId;
	private final int itemIndex;

	/**
	 * An order as a whole.
	 */
	public ActionObject(long orderId) {
		// -1 marks the order as a whole.
		this(orderId, -1);
	}

	/**
	 * One item (by index) of an order.
	 */
	public ActionObject(long orderId, int itemIndex) {
		this.orderId = orderId;
		this.itemIndex = itemIndex;
	}

	/**
	 * The true id of the order.
	 */
	public long getOrderId() {
		return orderId;
	}

	/**
	 * The index of the item, or -1 when the object is the whole order.
	 */
	public int getItemIndex() {
		return itemIndex;
	}

	@Override
	public boolean equals(Object o) {
		// Both fields take part in equals and hashCode, so each item of an order is a separate
		// key, and so is the order itself.
		return o instanceof ActionObject && ((ActionObject) o).orderId == orderId && ((ActionObject) o).itemIndex == itemIndex;
	}

	@Override
	public int hashCode() {
		// The id's high and low halves are folded together as in Long.hashCode before the index is
		// mixed in.
		return (int) (orderId ^ (orderId >>> 32)) * 31 + itemIndex;
	}

	@Override
	public String toString() {
		// Any negative index shows as the whole order.
		return itemIndex < 0 ? "order " + orderId : "item " + itemIndex + " of order " + orderId;
	}
}
