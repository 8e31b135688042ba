/*
 * Rebuilds the store account list from the import/export plugins that PluginManager yields. Only
 * plugins that report an account type contribute: their accounts and that type are collected. The
 * collected lists then replace the inherited fields, and an "AccountsDidReloadNotification" is
 * posted on the default notification center.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.Accounts;
import com.selsavio.plugins.PluginManager;

import java.util.ArrayList;
import java.util.Iterator;

public class StoreAccounts extends Accounts {

  public static final String StoreAccountsDidChange = "StoreAccountsDidChange";

  protected void findAccounts() {
    ArrayList<Account> accounts = new ArrayList<Account>();
    ArrayList<AccountType> accountTypes = new ArrayList<AccountType>();
    Plugin plugin;
    AccountType accountType;
    for (Iterator<Plugin> it = PluginManager.importExportModuleIterator(); it.hasNext(); ) {
      plugin = it.next();
      accountType = plugin.getAccountType();
      // A plugin with no account type is skipped completely, so none of its accounts are listed
      // either.
      if (accountType != null) {
        accounts.addAll(plugin.getAccounts());
        accountTypes.add(accountType);
      }
    }
    // Both lists are filled locally and assigned only when complete, so the fields never hold a
    // partly built list.
    this.accounts = accounts;
    this.accountTypes = accountTypes;
    NotificationCenter.defaultCenter().postNotification("AccountsDidReloadNotification", null);
  }
}
