/*
 * Pushes shipment data for selected orders back to Shopify as the store-specific part of the
 * shared update-orders task. sendUpdateRequests sets up the order buffer and Shopify client, then
 * loads each order by id and passes it to updateOrder. updateOrder stamps the last-update time,
 * then either updates an existing shipment or creates a new one. The two outcomes are counted
 * separately and reported by displayUpdateResults.
 */
package com.selsavio.plugins.modules.shopify;

import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.plugins.modules.shopify.ws.Shopify;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class ShopifyUpdateOrdersTask extends UpdateStoreOrdersTask<ShopifyAccount> {
    /**
     * buffer and shopify are assigned in sendUpdateRequests; updateOrderById and updateOrder
     * depend on that call having run first.
     */
    private OrderBuffer buffer;
    /**
     * Counts successful updates to orders that already had a shipment; newly created shipments are
     * counted in the inherited updateOrdersCount.
     */
    private int alreadyFulfilledOrdersCount = 0;
    private Shopify shopify;

    public ShopifyUpdateOrdersTask(UpdateOrdersTask.Input input, ShopifyAccount account) {
        super(input, account);
        this.account = account;
    }

    @NotNull
    @Override public String getLastUpdateOrderCustomField() {
        // The same key that updateTimestamp writes on each order.
        return "SHOPIFY_LAST_UPDATE";
    }

	@Override protected void checkSignIn() throws Exception {
	    if (!account.isConfigured()) {
	        throw new Exception("Order information could not be updated. Check your Shopify settings. " + MessageConsole.buildSettingsLinkMessageForStoreAccount(account));
	    }
    }

    @Override
    public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
        // Cancellation is checked before the loop starts and before each order, so a cancel requested
        // during the loop stops the remaining orders.
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }
        buffer = OrderBuffer.getInstance();
        shopify = new Shopify(account);
        // totalWork is the number of ids, and workDone rises once per id, including ids whose
        // order is not found in the buffer.
        totalWork = orderIds.length;
        for (long id : orderIds) {
            if (isCancelling()) {
                acknowledgeCancel();
                return;
            }
            updateOrderById(id);
            this.workDone++;
        }
    }

    public void updateOrderById(long id) {
        Order o = buffer.getOrderByPK(id);
        if (o != null){
            updateOrder(o);
        }
    }
    
    public void updateOrder(@NotNull Order o) {
        updateTimestamp(o);

        String shipmentId = shopify.getShipmentId(o.getId());
        if(shipmentId!=null) {
            // A status of -1 counts as failure; any other value counts as an update of an already
            // fulfilled order.
            int status = shopify.updateShipment(shipmentId, o);

            if(status != -1){
                alreadyFulfilledOrdersCount++;
            }
        }
        else{
            int status = shopify.createShipmentRequest(o);
            if(status != -1){
                updateOrdersCount++;
            }
        }
    }

    private Order updateTimestamp(Order o) {
        // The order is locked while its timestamp is set and released in finally, so an exception
        // from the setter does not leave it locked.
        o = buffer.getAndLockOrder(o);
        try {
            if (o == null) {
                return null;
            }
            o.setLastUpdateTimeStamp("SHOPIFY_LAST_UPDATE", new DateTime());
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(o);
        }
        return o;
    }

    @Override protected void displayUpdateResults() {
        // Nothing is shown when both counts are zero; otherwise one dialog appears per nonzero
        // count, so at most two.
        if (updateOrdersCount == 0 && alreadyFulfilledOrdersCount == 0) {
            return;
        }

        if(updateOrdersCount!=0) {
            SStandardDialog.displayMessageDialog(String.format("%d order(s) were successfully updated to Shopify.", this.updateOrdersCount), false);
        }

        if(alreadyFulfilledOrdersCount!=0) {
            SStandardDialog.displayMessageDialog(String.format("%d order(s) were already fulfilled. Their tracking information has been updated.", this.alreadyFulfilledOrdersCount), false);
        }
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

}
