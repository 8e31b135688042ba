package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the UPS account type, set when the program starts.
 */
public class UPSAccountTypeFactoryProvider {

	@NotNull
	private static final UPSAccountTypeFactoryProvider instance = new UPSAccountTypeFactoryProvider();

	/**
	 * Volatile, so a factory set at start on one thread is seen by threads that read it later.
	 */
	@Nullable
	private volatile CoreAccountTypeFactory upsAccountTypeFactory;

	private UPSAccountTypeFactoryProvider() {
	}

	@NotNull
	public static UPSAccountTypeFactoryProvider getInstance() {
		return instance;
	}

	public void setUPSAccountTypeFactory(@Nullable CoreAccountTypeFactory upsAccountTypeFactory) {
		this.upsAccountTypeFactory = upsAccountTypeFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreAccountTypeFactory getUPSAccountTypeFactory() {
		// Read once, so the null check and the return see the same value even if the field is
		// changed between them.
		CoreAccountTypeFactory value = upsAccountTypeFactory;
		if (value == null) {
			throw new IllegalStateException("No upsAccountTypeFactory has been set.");
		}
		return value;
	}
}
