/*
 * Makes every account type's image manager the SWT-backed RS7AccountTypeImageManager, passing both
 * icon paths through unchanged.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.AccountTypeImageManager;
import com.selsavio.cordage.registration.accounts.AccountTypeImageManagerFactory;

import org.jetbrains.annotations.NotNull;

public class RS7AccountTypeImageManagerFactory extends AccountTypeImageManagerFactory {

	public AccountTypeImageManager makeAccountTypeImageManager(@NotNull String smallIconPath, @NotNull String mediumIconPath) {
		return new RS7AccountTypeImageManager(smallIconPath, mediumIconPath);
	}
}
