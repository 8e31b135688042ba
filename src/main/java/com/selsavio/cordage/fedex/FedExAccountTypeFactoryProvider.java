package com.selsavio.cordage.fedex;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the FedEx account type, set when the program starts.
 */
public class FedExAccountTypeFactoryProvider {

	@NotNull
	private static final FedExAccountTypeFactoryProvider instance = new FedExAccountTypeFactoryProvider();

	/**
	 * Volatile so a factory set at startup is seen by any thread that reads it later.
	 */
	@Nullable
	private volatile CoreAccountTypeFactory accountTypeFactory;

	private FedExAccountTypeFactoryProvider() {
	}

	@NotNull
	public static FedExAccountTypeFactoryProvider getInstance() {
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
		// Read once into a local so that the null check and the return see the same value.
		CoreAccountTypeFactory value = accountTypeFactory;
		if (value == null) {
			throw new IllegalStateException("No accountTypeFactory has been set.");
		}
		return value;
	}
}
