/*
 * Redeclares the shared factory method as not-null: for each account type it hands back an
 * AccountCreateSupport.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.AccountCreateSupport;
import com.selsavio.cordage.registration.accounts.AccountType;

import org.jetbrains.annotations.NotNull;

public interface AccountCreateControllerFactory extends com.selsavio.cordage.registration.accounts.AccountCreateControllerFactory {

    @NotNull
    AccountCreateSupport makeAccountCreateController(AccountType accountType);

}
