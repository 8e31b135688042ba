package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stands for a missing account: it has no module and no settings, it is never configured or
 * active, and it can't be changed.
 */
public class NoAccount extends Account {

	@Nullable
	private static NoAccount instance;

	/**
	 * Made on first use; synchronized so only one instance is ever made.
	 */
	@NotNull
	public static synchronized NoAccount getInstance() {
		if (instance == null) {
			instance = new NoAccount();
		}
		return instance;
	}

	protected NoAccount() {
		// Empty icon paths, no module and no settings.
		super(new AccountType("No Account", "", ""), null, null);
	}

	@Override
	public boolean isConfigured() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void activate() {
		throw new UnsupportedOperationException("Can't activate NoAccount!");
	}
}
