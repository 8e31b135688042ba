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

    /** Fills the view that createView made; the controllers that split their set-up call it. */
    protected void initView(Composite parent) {
    }

    /** Lets go of the view; the controllers that hold resources call it when the view goes. */
    protected void destroyView() {
    }
}
