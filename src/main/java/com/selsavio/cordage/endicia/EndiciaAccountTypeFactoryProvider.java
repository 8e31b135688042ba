/*
 * Holds, for the whole process, the factory from which EndiciaAccount builds its account type. The
 * setter must run before the getter is first read, because the getter throws rather than returning
 * null.
 */
package com.selsavio.cordage.endicia;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the factory of the Endicia account type that the application sets at start.
 */
public class EndiciaAccountTypeFactoryProvider {

	@NotNull
	private static final EndiciaAccountTypeFactoryProvider instance = new EndiciaAccountTypeFactoryProvider();

	private CoreAccountTypeFactory endiciaAccountTypeFactory;

	@NotNull
	public static EndiciaAccountTypeFactoryProvider getInstance() {
		return instance;
	}

	@NotNull
	public CoreAccountTypeFactory getEndiciaAccountTypeFactory() {
		// EndiciaAccount's static ENDICIA_ACCOUNT_TYPE calls this getter while the class
		// initializes. Loading that class before a factory is set fails there, surfacing as an
		// initialization error.
		if (endiciaAccountTypeFactory == null) {
			throw new IllegalStateException("No factory of the Endicia account type set.");
		}
		return endiciaAccountTypeFactory;
	}

	public void setEndiciaAccountTypeFactory(CoreAccountTypeFactory endiciaAccountTypeFactory) {
		this.endiciaAccountTypeFactory = endiciaAccountTypeFactory;
	}
}
