package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderBox;

import org.jetbrains.annotations.NotNull;

/**
 * Points at a box by the true id of its order and its box number, so the box can be found again
 * in the order buffer later.
 */
public class OrderBoxRef {
	private final long trueId;
	private final int boxNo;

	public OrderBoxRef(@NotNull OrderBox box) {
		// A box with no order falls back to its own trueid. Both values are taken once here and do
		// not follow later changes to the box.
		this.trueId = box.getOrder() != null ? box.getOrder().getTrueIdLong() : box.getTrueid().longValue();
		this.boxNo = box.getBoxNumber().intValue();
	}

	public long getTrueId() {
		return trueId;
	}

	public int getBoxNo() {
		return boxNo;
	}

	@Override
	public String toString() {
		return "Box " + boxNo + " of order " + trueId;
	}
}
