/*
 * Keeps one process-wide holder of the transaction number generator factory. The setter has to run
 * before any getter call, because reading while it is unset throws IllegalStateException instead
 * of returning null. A later set replaces the earlier factory.
 */
package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's transaction number generator factory, set once at startup.
 */
public class TransactionNumberGeneratorFactoryProvider
{
	@NotNull
	private static final TransactionNumberGeneratorFactoryProvider instance = new TransactionNumberGeneratorFactoryProvider();

	/**
	 * Volatile, so a factory set on one thread is seen by getters on any other thread.
	 */
	private volatile TransactionNumberGeneratorFactory transactionNumberGeneratorFactory;

	@NotNull
	public static TransactionNumberGeneratorFactoryProvider getInstance()
	{
		return instance;
	}

	public TransactionNumberGeneratorFactory getTransactionNumberGeneratorFactory()
	{
		if (transactionNumberGeneratorFactory == null)
			throw new IllegalStateException("No transaction number generator factory is set.");
		return transactionNumberGeneratorFactory;
	}

	public void setTransactionNumberGeneratorFactory(@NotNull TransactionNumberGeneratorFactory factory)
	{
		this.transactionNumberGeneratorFactory = factory;
	}
}
