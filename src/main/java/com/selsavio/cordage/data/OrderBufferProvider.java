package com.selsavio.cordage.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's order buffer, set when the program starts.
 */
public class OrderBufferProvider {

	@NotNull
	private static final OrderBufferProvider instance = new OrderBufferProvider();

	/**
	 * Volatile so a buffer set on the starting thread is seen by other threads.
	 */
	@Nullable
	private volatile CoreOrderBuffer orderBuffer;

	private OrderBufferProvider() {
	}

	@NotNull
	public static OrderBufferProvider getInstance() {
		return instance;
	}

	public void setOrderBuffer(@Nullable CoreOrderBuffer orderBuffer) {
		this.orderBuffer = orderBuffer;
	}

	/**
	 * @return the order buffer
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreOrderBuffer getOrderBuffer() {
		// Read once so the check and the return see the same value.
		CoreOrderBuffer list = orderBuffer;
		if (list == null) {
			throw new IllegalStateException("No order buffer has been set.");
		}
		return list;
	}
}
