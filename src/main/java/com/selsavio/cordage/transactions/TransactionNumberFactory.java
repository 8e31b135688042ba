package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A source of one kind of tracking numbers, drawing on a transaction number generator.
 */
public abstract class TransactionNumberFactory
{
	@NotNull
	private final CoreTransactionNumberGenerator generator;

	protected TransactionNumberFactory(@NotNull CoreTransactionNumberGenerator generator)
	{
		this.generator = generator;
	}

	/**
	 * The next unused number of the kind made of prefix and identifier.
	 */
	protected long getNewUnique(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException
	{
		// Numbers are unique only within one prefix and identifier pair. Each pair counts on its
		// own in the shared generator.
		return generator.getNewUnique(prefix, identifier);
	}
}
