/*
 * Builds the Endicia account type, fitting it with factories for the account-create and
 * account-settings controllers. The AccountType setters are chained, so the configured type is
 * returned in one expression.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaAccount;
import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountCreateSupport;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsSupport;
import com.selsavio.cordage.registration.accounts.AccountType;

import org.jetbrains.annotations.NotNull;

public class Rs7EndiciaAccountTypeFactory implements CoreAccountTypeFactory {
    public AccountType makeAccountType(String name, String smallIconPath, String mediumIconPath) {
        return new AccountType(name, smallIconPath, mediumIconPath)
                .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                    @NotNull
                    @Override
                    public AccountCreateSupport makeAccountCreateController(AccountType accountType) {
                        // Uses the ENDICIA_ACCOUNT_TYPE constant instead of the accountType
                        // argument.
                        return new EndiciaAccountCreateController(EndiciaAccount.ENDICIA_ACCOUNT_TYPE);
                    }
                }).setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                    @NotNull
                    @Override
                    public AccountSettingsSupport makeAccountSettingsController(Account account) {
                        // The account must be an EndiciaAccount, or this cast throws
                        // ClassCastException.
                        return new EndiciaAccountSettingsController((EndiciaAccount)account);
                    }
                });
    }
}
