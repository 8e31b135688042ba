package com.selsavio.cordage.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's order peer, set when the program starts.
 */
public class OrderPeerProvider {

	@NotNull
	private static final OrderPeerProvider instance = new OrderPeerProvider();

	/**
	 * Volatile so that a peer set at startup is seen by every thread without locking.
	 */
	@Nullable
	private volatile OrderPeerInterface orderPeer;

	private OrderPeerProvider() {
	}

	@NotNull
	public static OrderPeerProvider getInstance() {
		return instance;
	}

	public void setOrderPeer(@Nullable OrderPeerInterface orderPeer) {
		this.orderPeer = orderPeer;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public OrderPeerInterface getOrderPeer() {
		// Read once into a local so the check and the return use the same value.
		OrderPeerInterface value = orderPeer;
		if (value == null) {
			throw new IllegalStateException("No order peer has been set.");
		}
		return value;
	}
}
