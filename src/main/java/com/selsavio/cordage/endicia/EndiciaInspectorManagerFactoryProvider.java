/*
 * Holds, for the whole process, the factory that makes Endicia inspector managers from an
 * EndiciaShipper. A caller must set the factory before it is read, because the getter throws
 * rather than returning null.
 */
package com.selsavio.cordage.endicia;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of Endicia inspector managers that the application sets at start.
 */
public class EndiciaInspectorManagerFactoryProvider {

	@NotNull
	private static final EndiciaInspectorManagerFactoryProvider instance = new EndiciaInspectorManagerFactoryProvider();

	private EndiciaInspectorManagerFactory endiciaInspectorManagerFactory;

	@NotNull
	public static EndiciaInspectorManagerFactoryProvider getInstance() {
		return instance;
	}

	@NotNull
	public EndiciaInspectorManagerFactory getEndiciaInspectorManagerFactory() {
		// Throwing here makes a missing setup call show up at first use. Passing null to the
		// setter brings back this unset state.
		if (endiciaInspectorManagerFactory == null) {
			throw new IllegalStateException("No factory of Endicia inspector managers set.");
		}
		return endiciaInspectorManagerFactory;
	}

	public void setEndiciaInspectorManagerFactory(EndiciaInspectorManagerFactory endiciaInspectorManagerFactory) {
		this.endiciaInspectorManagerFactory = endiciaInspectorManagerFactory;
	}
}
