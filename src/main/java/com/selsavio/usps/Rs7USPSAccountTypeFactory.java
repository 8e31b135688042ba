/*
 * Builds the USPS account type: makeAccountType creates an AccountType from the given name and
 * icon paths and attaches two factories through chained setters. One factory makes a creation
 * controller for the type, and the other makes a settings controller for an existing account.
 */
package com.selsavio.usps;

import com.selsavio.cordage.plugins.CoreAccountTypeFactory;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountSettingsControllerFactory;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.usps.USPSAccount;
import com.selsavio.registration.accounts.AccountCreateController;
import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.AccountSettingsController;

import org.jetbrains.annotations.NotNull;

public class Rs7USPSAccountTypeFactory implements CoreAccountTypeFactory {
    @Override
    public AccountType makeAccountType(String name, String smallIconPath, String mediumIconPath) {
        // Each setter's return value feeds the next, so the object returned is whatever the final
        // setOrder(6) call returns.
        return new AccountType(name, smallIconPath, mediumIconPath)
                .setAccountCreateControllerFactory(new AccountCreateControllerFactory() {
                    @NotNull
                    @Override
                    public AccountCreateController makeAccountCreateController(AccountType accountType) {
                        return new USPSAccountCreateController(accountType);
                    }
                })

                .setAccountSettingsControllerFactory(new AccountSettingsControllerFactory() {
                    @Override
                    public AccountSettingsController makeAccountSettingsController(Account account) {
                        // The cast requires every account passed here to be a USPSAccount; any
                        // other type throws ClassCastException.
                        return new USPSAccountSettingsController((USPSAccount)account);
                    }
                })

                .setOrder(6);
    }

    /**
     * Creation controller for USPS accounts; it adds nothing to its base beyond answering false
     * from hasView, so it supplies no creation view of its own.
     */
    public static class USPSAccountCreateController extends AccountCreateController<USPSAccount, AccountCreateView> {
        public USPSAccountCreateController(AccountType accountType) {
            super(accountType);
        }

        @Override
        public boolean hasView() {
            return false;
        }
    }
}
