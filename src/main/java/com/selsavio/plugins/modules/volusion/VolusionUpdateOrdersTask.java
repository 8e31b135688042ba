/*
 * Order-update task for a Volusion account: it refuses to run unless the account is configured,
 * then sends the requested order ids as one VolusionExport run through the inherited call(e).
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.jetbrains.annotations.NotNull;

public class VolusionUpdateOrdersTask extends UpdateStoreOrdersTask<VolusionAccount> {

    public VolusionUpdateOrdersTask(UpdateOrdersTask.Input input, VolusionAccount account) {
        super(input, account);
    }

    @NotNull
    @Override
    public String getLastUpdateOrderCustomField() {
        // Name of the custom field under which this store's last update is tracked.
        return "VOLUSION_LAST_UPDATE";
    }

    @Override
    protected void checkSignIn() throws Exception {
        if (!account.isConfigured()) {
            throw new Exception("Order information could not be updated. Check your Volusion settings. "
                    + MessageConsole.buildSettingsLinkMessageForStoreAccount(account));
        }
    }

    @Override
    public void sendUpdateRequests(long[] orderIds) throws Exception {
        // A pending cancel is acknowledged here and no export is started for this batch.
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }

        VolusionExport e = new VolusionExport(orderIds, account);
        call(e);
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }
}
