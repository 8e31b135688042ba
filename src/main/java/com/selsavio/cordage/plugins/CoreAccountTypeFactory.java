package com.selsavio.cordage.plugins;

import com.selsavio.cordage.registration.accounts.AccountType;

/**
 * Makes the account type of a carrier module, with the host program's controllers for creating
 * and editing its accounts.
 */
public interface CoreAccountTypeFactory {

	/**
	 * Takes the type's name and the paths of its small and medium icons.
	 */
	AccountType makeAccountType(String name, String smallIconPath, String mediumIconPath);
}
