package com.selsavio.cordage.registration.accounts;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the image manager of an account type.
 */
public abstract class AccountTypeImageManagerFactory {

	/**
	 * The factory in use is the one set on AccountTypeImageManagerFactoryProvider.
	 */
	public abstract AccountTypeImageManager makeAccountTypeImageManager(@NotNull String smallIconPath, @NotNull String mediumIconPath);
}
