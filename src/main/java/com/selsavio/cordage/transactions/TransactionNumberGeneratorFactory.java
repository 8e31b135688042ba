package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the transaction number generators of the program.
 */
public abstract class TransactionNumberGeneratorFactory
{
	/**
	 * A generator that gets new ranges of numbers from the given verifier.
	 */
	public abstract CoreTransactionNumberGenerator makeTransactionNumberGenerator(@NotNull TransactionRangeVerifier transactionRangeVerifier);
}
