/*
 * Holds one shared account type factory, which must be set through setStampsAccountTypeFactory
 * before getStampsAccountTypeFactory is called; until then the getter throws
 * IllegalStateException. The volatile field lets a factory set on one thread be seen by readers on
 * others.
 */
package com.selsavio.cordage.stamps;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory that builds the Stamps.com account type, set when the program starts.
 */
public class StampsAccountTypeFactoryProvider {

	@NotNull
	private static final StampsAccountTypeFactoryProvider instance = new StampsAccountTypeFactoryProvider();

	@Nullable
	private volatile CoreAccountTypeFactory stampsAccountTypeFactory;

	private StampsAccountTypeFactoryProvider() {
	}

	@NotNull
	public static StampsAccountTypeFactoryProvider getInstance() {
		return instance;
	}

	public void setStampsAccountTypeFactory(@Nullable CoreAccountTypeFactory stampsAccountTypeFactory) {
		this.stampsAccountTypeFactory = stampsAccountTypeFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreAccountTypeFactory getStampsAccountTypeFactory() {
		// Read once into a local, so the null check and the return use the same value even if
		// another thread resets the field between them.
		CoreAccountTypeFactory value = stampsAccountTypeFactory;
		if (value == null) {
			throw new IllegalStateException("No stampsAccountTypeFactory has been set.");
		}
		return value;
	}
}
