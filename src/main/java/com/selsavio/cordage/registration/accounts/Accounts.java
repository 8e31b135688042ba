package com.selsavio.cordage.registration.accounts;

import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The accounts of the installed shipping modules and their account types, read from the modules
 * when first asked for and again after clear.
 */
public class Accounts {

	/**
	 * What a module gives as its active account when it has none.
	 */
	@NotNull
	public static final Account NO_ACCOUNT = NoAccount.getInstance();

	@Nullable
	protected List<Account> accounts;
	@Nullable
	protected List<AccountType> accountTypes;

	protected void findAccounts() {
		ArrayList<Account> accounts = new ArrayList<Account>();
		ArrayList<AccountType> accountTypes = new ArrayList<AccountType>();
		// A module with no account type is skipped, its accounts included.
		for (ShippingModule module : CorePluginManager.getShippingModules()) {
			AccountType accountType = module.getAccountType();
			if (accountType != null) {
				accounts.addAll(module.getAccounts());
				accountTypes.add(accountType);
			}
		}
		// Only the types are sorted, by ascending order; Collections.sort is stable, so types of
		// equal order keep module order.
		Collections.sort(accountTypes, new Comparator<AccountType>() {
			@Override
			public int compare(AccountType a, AccountType b) {
				return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
			}
		});
		// The fields get the lists only once they are built, so a reader never sees a half-filled
		// list.
		this.accounts = accounts;
		this.accountTypes = accountTypes;
		// Posted after both fields are set, so a listener that reads them gets the new lists.
		NotificationCenter.defaultCenter().postNotification("AccountsDidReloadNotification", null);
	}

	private synchronized void ensureFound() {
		// Either list missing reloads both.
		if (accounts == null || accountTypes == null) {
			findAccounts();
		}
	}

	@NotNull
	public List<Account> getAccounts() {
		ensureFound();
		return accounts;
	}

	@NotNull
	public List<AccountType> getAccountTypes() {
		ensureFound();
		return accountTypes;
	}

	@Nullable
	public AccountType getAccountTypeByName(@Nullable String name) {
		for (AccountType accountType : getAccountTypes()) {
			// A null name matches nothing; the first match in sorted order wins.
			if (accountType.getName().equals(name)) {
				return accountType;
			}
		}
		return null;
	}

	/**
	 * Forgets the lists, so the next request reads them from the modules again.
	 */
	public synchronized void clear() {
		accounts = null;
		accountTypes = null;
	}

	/**
	 * Removes the account from its module.
	 */
	public void remove(@NotNull Account account) {
		account.removeItselfFromModule();
		// Cleared after the module has removed the account, so the next read reflects the removal.
		clear();
	}
}
