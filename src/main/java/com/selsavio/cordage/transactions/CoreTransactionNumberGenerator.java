package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.Nullable;

/**
 * Hands out unique transaction numbers, each kind (prefix and identifier) counting on its own.
 */
public abstract class CoreTransactionNumberGenerator
{
	/**
	 * The next unused number of the kind made of prefix and identifier.
	 */
	public abstract long getNewUnique(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException;
}
