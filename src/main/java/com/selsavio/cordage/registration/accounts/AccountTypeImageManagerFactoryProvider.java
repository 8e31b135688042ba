/*
 * Holds one shared factory for account type image managers. The factory must be set before any
 * account type first asks for its image manager, because the getter throws IllegalStateException
 * while no factory is set.
 */
package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of account type image managers that the application sets at start.
 */
public class AccountTypeImageManagerFactoryProvider {

	@NotNull
	private static final AccountTypeImageManagerFactoryProvider instance = new AccountTypeImageManagerFactoryProvider();

	private AccountTypeImageManagerFactory accountTypeImageManagerFactory;

	@NotNull
	public static AccountTypeImageManagerFactoryProvider getInstance() {
		return instance;
	}

	public AccountTypeImageManagerFactory getAccountTypeImageManagerFactory() {
		if (accountTypeImageManagerFactory == null) {
			throw new IllegalStateException("No account type image manager factory set.");
		}
		return accountTypeImageManagerFactory;
	}

	/**
	 * AccountType keeps the manager it first builds. A factory set later therefore doesn't replace
	 * the managers that types already hold.
	 */
	public void setAccountTypeImageManagerFactory(AccountTypeImageManagerFactory accountTypeImageManagerFactory) {
		this.accountTypeImageManagerFactory = accountTypeImageManagerFactory;
	}
}
