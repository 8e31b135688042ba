package com.selsavio.cordage.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of the objects an owner holds (the boxes of an order, the items of a box...).
 */
public class Bag<T> extends ArrayList<T> {
	/**
	 * Fixed because ArrayList is serializable. Changing it makes bags serialized under the old
	 * value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public Bag() {
		super();
	}

	public Bag(Collection<? extends T> c) {
		super(c);
	}
}
