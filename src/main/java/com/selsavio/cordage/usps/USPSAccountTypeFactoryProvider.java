package com.selsavio.cordage.usps;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the USPS account type, set when the program starts.
 */
public class USPSAccountTypeFactoryProvider {

	@NotNull
	private static final USPSAccountTypeFactoryProvider instance = new USPSAccountTypeFactoryProvider();

	/**
	 * Volatile so that a factory set at start is seen by every thread that reads it later.
	 */
	@Nullable
	private volatile CoreAccountTypeFactory accountTypeFactory;

	private USPSAccountTypeFactoryProvider() {
	}

	@NotNull
	public static USPSAccountTypeFactoryProvider getInstance() {
		return instance;
	}

	public void setAccountTypeFactory(@Nullable CoreAccountTypeFactory accountTypeFactory) {
		this.accountTypeFactory = accountTypeFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreAccountTypeFactory getAccountTypeFactory() {
		// Read once so that the null check and the return see the same value.
		CoreAccountTypeFactory value = accountTypeFactory;
		if (value == null) {
			throw new IllegalStateException("No accountTypeFactory has been set.");
		}
		return value;
	}
}
