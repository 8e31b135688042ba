package com.selsavio.registration.accounts;

import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountSettingsSupport;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public abstract class AccountSettingsController<T extends Account> implements AccountSettingsSupport {

    protected T account;

    public AccountSettingsController(T account) {
        this.account = account;
    }

    @Nullable
    public abstract Composite createView(Composite parent);
}
