/*
 * Builds the FedEx account type: an AccountType with the given name and icon paths, a
 * create-controller factory that hands the type to a FedExAccountCreateController, a
 * settings-controller factory that wraps an existing account in a FedExAccountSettingsController,
 * and a fixed order of 2.
 */
package com.selsavio.fedex;

import com.selsavio.cordage.fedex.FedExAccount;
import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.fedex.ui.FedExAccountCreateController;
import com.selsavio.fedex.ui.FedExAccountSettingsController;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountSettingsController;

public class Rs7FedExAccountTypeFactory implements CoreAccountTypeFactory {
    public AccountType makeAccountType(String name, String smallIconPath, String mediumIconPath) {
        return new AccountType(name, smallIconPath, mediumIconPath)
                .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                    @Override
                    public AccountCreateController makeAccountCreateController(AccountType accountType) {
                        return new FedExAccountCreateController(accountType);
                    }
                })
                .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                    @Override
                    public AccountSettingsController makeAccountSettingsController(Account account) {
                        // The cast means this factory must only be given FedExAccount instances;
                        // any other Account subtype throws ClassCastException here.
                        return new FedExAccountSettingsController((FedExAccount) account);
                    }
                })
                .setOrder(2);
    }
}
