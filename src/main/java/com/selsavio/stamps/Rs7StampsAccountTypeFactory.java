/*
 * Describes the Stamps account type. makeAccountType returns an AccountType that keeps credentials
 * under the SWS_USERNAME and SWS_PASSWORD property names. Its create and settings screens come
 * from Stamps controllers, which anonymous factories build on demand.
 */
package com.selsavio.stamps;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountCreateSupport;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsSupport;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.stamps.StampsAccount;
import com.selsavio.stamps.ui.StampsAccountCreateController;
import com.selsavio.stamps.ui.StampsAccountSettingsController;

public class Rs7StampsAccountTypeFactory implements CoreAccountTypeFactory {
    public AccountType makeAccountType(String name, String smallIconPath, String mediumIconPath) {
        return new AccountType(name, smallIconPath, mediumIconPath)
                .setUsernamePropertyName("SWS_USERNAME")
                .setPasswordPropertyName("SWS_PASSWORD")
                .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                    @Override
                    public AccountCreateSupport makeAccountCreateController(AccountType value) {
                        return new StampsAccountCreateController(value);
                    }
                })
                .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                    @Override
                    public AccountSettingsSupport makeAccountSettingsController(Account account) {
                        // The account passed here must be a StampsAccount, because the settings
                        // controller accepts only that type; any other account fails the cast.
                        return new StampsAccountSettingsController((StampsAccount) account);
                    }
                })
                .setOrder(3);
    }
}
