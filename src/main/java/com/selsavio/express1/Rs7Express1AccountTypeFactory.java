/*
 * Builds the Express 1 account type for registration. One AccountType carries the given name and
 * icon paths, the SWS_USERNAME and SWS_PASSWORD property names for credentials, and an order value
 * of 5. It also holds two factories: one creates the account-create controller and the other picks
 * a settings controller by the kind of account.
 */
package com.selsavio.express1;

import com.selsavio.cordage.express1.Express1Account;
import com.selsavio.cordage.express1.Express1EndiciaAccount;
import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.express1.ui.Express1AccountCreateController;
import com.selsavio.express1.ui.Express1AccountSettingsController;
import com.selsavio.express1.ui.Express1EndiciaAccountViewController;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;

import org.jetbrains.annotations.NotNull;

public class Rs7Express1AccountTypeFactory implements CoreAccountTypeFactory {
    public AccountType makeAccountType(final String accountTypeName, final String accountTypeSmallIconPath, final String accountTypeIconPath) {
        return new AccountType(accountTypeName, accountTypeSmallIconPath, accountTypeIconPath).setUsernamePropertyName("SWS_USERNAME").setPasswordPropertyName("SWS_PASSWORD").setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
			@Override
			@NotNull			
            public AccountCreateController makeAccountCreateController(final AccountType accountType) {
                // Each request builds a new create controller bound to the account type being
                // registered.
                return new Express1AccountCreateController(accountType);
            }
        }).setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
            public AccountSettingsController makeAccountSettingsController(final Account account) {
                // The Endicia check comes first so those accounts get the view controller. Every
                // other account goes to the general settings controller, and the cast requires it
                // to be an Express1Account instance.
                if (account instanceof Express1EndiciaAccount) {
                    return new Express1EndiciaAccountViewController((Express1Account) account);
                }
                return new Express1AccountSettingsController((Express1Account) account);
            }
        }).setOrder(5);
    }
}
