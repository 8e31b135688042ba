/*
 * Adapts the generic store update task to Buy.com: it refuses an unconfigured account, names the
 * BUYCOM_LAST_UPDATE field, and passes order ids to the shared BuyComUpdateOrders uploader.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.jetbrains.annotations.NotNull;

public class BuyComUpdateOrdersTask  extends UpdateStoreOrdersTask<BuyComAccount> {
    private final BuyComUpdateOrders updateOrders;

    public BuyComUpdateOrdersTask(UpdateOrdersTask.Input input, BuyComAccount account, BuyComUpdateOrders updateOrders) {
        super(input, account);
        this.updateOrders = updateOrders;
    }

    /**
     * Must match the key BuyComUpdateOrders.updateTimestamp writes when an order goes into an
     * upload file.
     */
    @NotNull
    @Override
    public String getLastUpdateOrderCustomField() {
        return "BUYCOM_LAST_UPDATE";
    }

    @Override
    protected void checkSignIn() throws Exception {
        if (!account.isConfigured())
            throw new Exception("Orders cannot be exported to Buy.com because at least one of the required credentials is missing. " + MessageConsole.buildSettingsLinkMessageForStoreAccount(account));
    }

    @Override
    public void sendUpdateRequests(long[] orderIds) throws Exception {
        // A pending cancel is acknowledged and nothing is queued; otherwise addUpdateOrders may
        // block here until the upload and response cycle finishes.
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }
        MessageConsole.addLineToHeader("Export Warnings", "Buy.com Export", "Posting details to Buy.com. This operation may take several minutes to complete.");
        updateOrders.addUpdateOrders(orderIds);
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }
}
