package com.selsavio.cordage.stamps;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

/**
 * Holds the factory the application gives for building the Stamps.com account type.
 */
public class StampsAccountTypeFactoryProvider {
	private static final StampsAccountTypeFactoryProvider instance = new StampsAccountTypeFactoryProvider();

	private CoreAccountTypeFactory stampsAccountTypeFactory;

	public static StampsAccountTypeFactoryProvider getInstance() {
		return instance;
	}

	public CoreAccountTypeFactory getStampsAccountTypeFactory() {
		return stampsAccountTypeFactory;
	}

	public void setStampsAccountTypeFactory(CoreAccountTypeFactory stampsAccountTypeFactory) {
		this.stampsAccountTypeFactory = stampsAccountTypeFactory;
	}
}
