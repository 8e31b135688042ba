/*
 * Process-wide holder of the factory that makes the Express 1 account type. setAccountTypeFactory
 * must be called before anything calls getAccountTypeFactory.
 */
package com.selsavio.cordage.express1;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of the Express 1 account type that the application sets at start.
 */
public class Express1AccountTypeFactoryProvider {

	@NotNull
	private static final Express1AccountTypeFactoryProvider instance = new Express1AccountTypeFactoryProvider();

	private CoreAccountTypeFactory accountTypeFactory;

	@NotNull
	public static Express1AccountTypeFactoryProvider getInstance() {
		return instance;
	}

	@NotNull
	public CoreAccountTypeFactory getAccountTypeFactory() {
		// Until a factory is set, or after null is set, every call fails here.
		if (accountTypeFactory == null) {
			throw new IllegalStateException("No factory of the Express 1 account type set.");
		}
		return accountTypeFactory;
	}

	public void setAccountTypeFactory(CoreAccountTypeFactory accountTypeFactory) {
		this.accountTypeFactory = accountTypeFactory;
	}
}
