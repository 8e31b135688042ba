package com.selsavio.cordage.transactions;

import com.selsavio.cordage.util.SRange;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands out a new range of numbers for a kind of transaction number once the stored ones are used
 * up.
 */
public interface TransactionRangeVerifier
{
	/**
	 * @param prefix the kind of number
	 * @param identifier whose numbers they are (a customer or account number)
	 * @return the new range: its first number and how many numbers it holds
	 */
	@NotNull
	SRange checkOutNewRange(@Nullable String prefix, @Nullable String identifier) throws NoTrackingNumberException, IOException;
}
