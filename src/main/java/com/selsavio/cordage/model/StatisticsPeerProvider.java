/*
 * Holds one statistics peer for the whole process. Startup code stores it with setStatisticsPeer,
 * and callers fetch it through the shared instance. The field is volatile, so a peer set on one
 * thread is seen by other threads.
 */
package com.selsavio.cordage.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's statistics peer, set when the program starts.
 */
public class StatisticsPeerProvider {

	@NotNull
	private static final StatisticsPeerProvider instance = new StatisticsPeerProvider();

	@Nullable
	private volatile StatisticsPeerInterface statisticsPeer;

	private StatisticsPeerProvider() {
	}

	@NotNull
	public static StatisticsPeerProvider getInstance() {
		return instance;
	}

	public void setStatisticsPeer(@Nullable StatisticsPeerInterface statisticsPeer) {
		this.statisticsPeer = statisticsPeer;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public StatisticsPeerInterface getStatisticsPeer() {
		// Reading the field once keeps the null check and the returned peer the same even if
		// another thread replaces it meanwhile.
		StatisticsPeerInterface value = statisticsPeer;
		if (value == null) {
			throw new IllegalStateException("No statistics peer has been set.");
		}
		return value;
	}
}
