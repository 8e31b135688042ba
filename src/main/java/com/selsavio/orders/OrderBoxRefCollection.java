/*
 * Records references to boxes as they are added and hands them out in that order; each reference
 * takes the box's order id and number at the moment of adding.
 */
package com.selsavio.orders;

import com.selsavio.cordage.orders.OrderBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * References to boxes, in the order they were added.
 */
public class OrderBoxRefCollection {
	private final List<OrderBoxRef> boxRefs = new ArrayList<>();

	public void add(@NotNull OrderBox box) {
		boxRefs.add(new OrderBoxRef(box));
	}

	@NotNull
	public List<OrderBoxRef> getBoxRefs() {
		// A read-only view over the live list, so boxes added later still show through it.
		return Collections.unmodifiableList(boxRefs);
	}
}
