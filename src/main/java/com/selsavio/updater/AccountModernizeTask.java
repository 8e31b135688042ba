/*
 * Modernizes the first registered account whose account type name starts with a given prefix, or
 * creates one from the matching shipping module when there is none. needUpdate looks up the
 * account and caches it in the account field, and doUpdate acts on that cached value, so
 * needUpdate must run first. An existing account qualifies when its needsModernizing property is
 * true. A missing one qualifies only when KeyHandler has key info for the upper-cased prefix.
 * Modernization runs only for accounts implementing Modernizable, and any failure ends as an
 * AssertionError.
 */
package com.selsavio.updater;

import com.selsavio.base.Rs;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.Accounts;
import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.Modernizable;
import com.selsavio.cordage.updater.UpdateCheckException;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.GeneralPropertyAccessor;
import com.selsavio.orders.UpdateException;
import com.selsavio.registration.KeyHandler;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Calls modernization of account that reported modernizing requirement
 * i.e. having needsModernizing = true.
 */
public class AccountModernizeTask extends UpdateTask {
    private static final Logger log = Logger.getLogger(AccountModernizeTask.class);
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Matched case-sensitively against the start of account type names; the key info lookup uses
     * the upper-cased form instead, e.g. "FedEx" becomes "FEDEX".
     */
    private String accountTypePrefix;
    /**
     * Set by needUpdate and reused by doUpdate; stays null when no account matches and no shipping
     * module supplies one.
     */
    @Nullable
    private Account account;
    /**
     * Reads the account's "needsModernizing" property as a Boolean; the casts in needUpdate and
     * createNewAccount unbox it.
     */
    private GeneralPropertyAccessor needsModernizing = new GeneralPropertyAccessor("needsModernizing", Boolean.class);

    public AccountModernizeTask(String accountTypePrefix) {
        // An empty prefix would make startsWith match every account type, so it is refused here.
        if (accountTypePrefix == null || accountTypePrefix.isEmpty()) {
            throw new IllegalArgumentException("Account Type prefix can't be null or empty!");
        }
        this.accountTypePrefix = accountTypePrefix;
    }

    @Override
    public boolean needUpdate() throws UpdateCheckException {
        account = findAccount(Rs.getInstance().accounts);
        // Two cases: with an account, its flag decides; without one, creation is attempted only if
        // key info exists for the prefix.
        return (account != null && (Boolean) needsModernizing.getValue(account))
                || (account == null && KeyHandler.getInstance().getKeyInfoSet(accountTypePrefix.toUpperCase()) != null);
    }

    /**
     * Returns the first account in list order whose type name starts with the prefix, or null;
     * e.g. prefix "UPS" matches a type named "UPS Online".
     */
    protected Account findAccount(Accounts accounts) {
        for (Account candidate : accounts.getAccounts()) {
            if (candidate.getAccountType().getName().startsWith(accountTypePrefix)) {
                return candidate;
            }
        }
        return null;
    }


    @Override
    public void doUpdate(CoreUpdater controller) throws UpdateException {
        trace.info(String.format("Running update for %s Account...", accountTypePrefix));
        // Branches on the account cached by the most recent needUpdate call.
        if (account != null) {
            updateExistingAccount();
        } else {
            createNewAccount();
        }
    }

    /**
     * Takes the first shipping module with a non-null account type matching the prefix; if none
     * matches, account stays null and nothing is done.
     */
    private void createNewAccount() {
        ShippingModule shippingModule = null;
        for (ShippingModule sm : CorePluginManager.getShippingModules()) {
            if (sm.getAccountType() != null && sm.getAccountType().getName().startsWith(accountTypePrefix)) {
                shippingModule = sm;
                break;
            }
        }
        if (shippingModule != null) {
            account = shippingModule.createEmptyAccount();
        }
        // a freshly created account may itself still need modernizing
        if (account != null && (Boolean) needsModernizing.getValue(account)) {
            updateExistingAccount();
        }
    }

    /**
     * Accounts that are not Modernizable pass through unchanged; any exception from modernize is
     * logged, then rethrown as AssertionError, an Error rather than an UpdateException.
     */
    private void updateExistingAccount() {
        try {
            if (account instanceof Modernizable) {
                ((Modernizable) account).modernize();
            }
        } catch (Exception e) {
            log.error(e, e);
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean isAutomatic() {
        return true;
    }
}
