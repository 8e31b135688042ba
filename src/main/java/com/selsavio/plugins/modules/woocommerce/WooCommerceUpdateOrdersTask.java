/*
 * Sends shipment updates for the selected stored orders back to the WooCommerce store and reports
 * the outcome in dialogs. sendUpdateRequests has to run first, because it creates the buffer and
 * store client that updateOrderById, updateOrder and updateTimestamp all use. Each order that the
 * store accepts gets its WOOCOMMERCE_LAST_UPDATE field stamped and is counted, while failures are
 * written to the message console as export warnings.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.plugins.modules.woocommerce.ws.WooCommerce;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.json.JSONException;

public class WooCommerceUpdateOrdersTask extends UpdateStoreOrdersTask<WooCommerceAccount> {

    private OrderBuffer buffer;
    private int alreadyFulfilledOrdersCount = 0;

    @NotNull
    private WooCommerce woocommerce;

    public WooCommerceUpdateOrdersTask(UpdateOrdersTask.Input input, @NotNull WooCommerceAccount account) {
        super(input, account);
        this.account = account;
    }

    /**
     * Name of the custom timestamp field; updateTimestamp writes the same literal.
     */
    @NotNull
    public String getLastUpdateOrderCustomField() {
        return "WOOCOMMERCE_LAST_UPDATE";
    }

    /**
     * Fails before any request is sent when the account is not configured, with a message that
     * links to the account settings.
     */
    protected void checkSignIn() throws Exception {
        if (!this.account.isConfigured()) {
            throw new Exception("Order information could not be updated. Check your WooCommerce settings. "
                    + MessageConsole.buildSettingsLinkMessageForStoreAccount(this.account));
        }
    }

    @Override
    public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
        // stop here if the task was cancelled
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }

        buffer = OrderBuffer.getInstance();
        woocommerce = new WooCommerce(this.account);

        // Progress counts one unit per id, including ids whose order is no longer in the buffer.
        this.totalWork = orderIds.length;
        for (long id : orderIds) {
            if (isCancelling()) {
                acknowledgeCancel();
                return;
            }
            updateOrderById(id);
            this.workDone++;
        }
    }

    public void updateOrderById(long id) throws Exception {
        // An id with no matching order in the buffer is skipped without any message.
        Order order = buffer.getOrderByPK(id);
        if (order != null) {
            updateOrder(order);
        }
    }

    public void updateOrder(@NotNull Order order) {
        int status = 0;
        try {
            // A status of -1 means the store did not take the update. Communication and JSON
            // errors are reported and return early, without touching the count or the timestamp.
            status = woocommerce.updateShipment(order);
        } catch (WooCommerceCommunicationException e) {
            MessageConsole.addLineToHeader("Export Warnings", "WooCommerce Export", order + " not updated due to a communication error.");
            return;
        } catch (JSONException e) {
            MessageConsole.addLineToHeader("Export Warnings", "WooCommerce Export", order + " not updated due to error: " + e.getMessage());
            return;
        }

        if (status != -1) {
            updateTimestamp(order);
            updateOrdersCount++;
        } else {
            MessageConsole.addLineToHeader("Export Warnings", "WooCommerce Export", order + " not updated in WooCommerce.");
        }
    }

    private void updateTimestamp(Order order) {
        // The order is fetched again under a lock, so the timestamp is written to the current
        // buffered copy; the lock is released in finally even if the write throws.
        order = buffer.getAndLockOrder(order);
        try {
            // the order may have been deleted in the meantime
            if (order == null) {
                return;
            }
            order.setLastUpdateTimeStamp("WOOCOMMERCE_LAST_UPDATE", new DateTime());
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(order);
        }
    }

    @Override
    protected void displayUpdateResults() {
        // The messages are independent: when nothing was updated, one dialog says so; otherwise
        // there is one dialog per non-zero count.
        if (updateOrdersCount == 0 && alreadyFulfilledOrdersCount == 0) {
            SStandardDialog.displayMessageDialog("No order was updated back to WooCommerce.", false);
        }

        if (updateOrdersCount > 0) {
            SStandardDialog.displayMessageDialog(String.format("%d order(s) were successfully updated to WooCommerce.", updateOrdersCount), false);
        }

        if (alreadyFulfilledOrdersCount != 0) {
            SStandardDialog.displayMessageDialog(String.format("%d order(s) were already fulfilled. Their tracking information has been updated.", alreadyFulfilledOrdersCount), false);
        }
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

}
