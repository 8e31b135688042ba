/*
 * Builds the account type named "UPS OnLine" with fixed icons, and attaches factories that return
 * the controllers for creating new accounts of this type and editing existing ones.
 */
package com.selsavio.upsonline;

import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.upsonline.UPSAccount;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;

import org.jetbrains.annotations.NotNull;

public class Rs7UPSAccountTypeFactory implements CoreAccountTypeFactory {

    /**
     * None of the three arguments is used; the label and both icons are fixed values.
     */
    @Override
    public AccountType makeAccountType(@NotNull String name,
                                       String smallIconPath, String mediumIconPath)
    {
        return new AccountType("UPS OnLine", Icons.upsSmallIcon, Icons.upsMediumIcon)
                .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                    @Override
                    public @NotNull AccountCreateController makeAccountCreateController(AccountType accountType) {
                        // Each call returns a fresh controller bound to the given type.
                        return new UPSAccountCreateController(accountType);
                    }
                })
                .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                    @Override
                    public @NotNull AccountSettingsController makeAccountSettingsController(Account account) {
                        // The account must be a UPSAccount, otherwise this cast throws
                        // ClassCastException.
                        return new UPSAccountSettingsController((UPSAccount)account);
                    }
                });
    }

}
