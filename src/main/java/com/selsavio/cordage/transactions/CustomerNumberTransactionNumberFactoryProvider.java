/*
 * Keeps one process-wide holder of the customer number tracking number factory: startup code
 * stores it through setCustomerNumberTransactionNumberFactory, and later callers fetch it through
 * getInstance. Fetching before any set throws IllegalStateException.
 */
package com.selsavio.cordage.transactions;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the program's customer number tracking number factory, set once at startup.
 */
public class CustomerNumberTransactionNumberFactoryProvider
{
	@NotNull
	private static final CustomerNumberTransactionNumberFactoryProvider instance = new CustomerNumberTransactionNumberFactoryProvider();

	/**
	 * Volatile, so a factory set on one thread is seen by getters on other threads.
	 */
	private volatile ICustomerNumberTransactionNumberFactory factory;

	@NotNull
	public static CustomerNumberTransactionNumberFactoryProvider getInstance()
	{
		return instance;
	}

	public ICustomerNumberTransactionNumberFactory getCustomerNumberTransactionNumberFactory()
	{
		if (factory == null)
			throw new IllegalStateException("No customer number transaction number factory is set.");
		return factory;
	}

	public void setCustomerNumberTransactionNumberFactory(@NotNull ICustomerNumberTransactionNumberFactory factory)
	{
		this.factory = factory;
	}
}
