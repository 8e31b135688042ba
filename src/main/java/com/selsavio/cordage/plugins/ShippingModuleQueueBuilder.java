package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.Nullable;

/**
 * Hands orders to a shipping module's own shipping queue, reporting its progress.
 */
public abstract class ShippingModuleQueueBuilder {

	/**
	 * Replaces the module's queue with the given orders.
	 */
	public abstract void setQueue(long[] ids);

	/**
	 * What went wrong while queuing, or null.
	 */
	@Nullable
	public abstract Exception getException();

	/**
	 * Progress is getWorkDone out of getTotalWork, e.g. 3 of 10. getWorkTask names the current
	 * step.
	 */
	public abstract int getTotalWork();

	public abstract int getWorkDone();

	public abstract String getWorkTask();
}
