/*
 * Binds an update task to one store account: the orders name, source name and store id all come
 * from the account, so targetSearch narrows to that account's store. Subclasses still supply the
 * last-update field and the sending step.
 */
package com.selsavio.importing;

import com.selsavio.registration.accounts.StoreAccount;

import org.jetbrains.annotations.NotNull;

public abstract class UpdateStoreOrdersTask<T extends StoreAccount> extends UpdateOrdersTask {

    protected T account;

    public UpdateStoreOrdersTask(Input input, @NotNull T account) {
        super(input);
        this.account = account;
    }

    @Override
    public String getOrdersName() {
        return account.getOrdersName();
    }
    
    @Override
    public String getOrdersSource() {
        return account.getOrdersSourceName();
    }

    @Override
    public String getStoreId() {
        return account.getStoreId();
    }
}
