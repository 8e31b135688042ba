/*
 * Posts shipment details for selected orders back to the Yahoo store. checkSignIn throws an
 * exception carrying a settings link when credentials are missing. sendUpdateRequests makes one
 * fulfillment call per order through a single YahooOrdersService, counts the calls that succeed,
 * and stamps the YAHOO_LAST_UPDATE custom field for the batch. That count drives the success
 * message.
 */
package com.selsavio.plugins.modules.yahoows;

import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.plugins.modules.yahoows.ws.YahooOrdersService;
import com.selsavio.ui.messageconsole.MessageConsole;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class YahooUpdateOrdersTask extends UpdateStoreOrdersTask<YahooAccount> {
    private static final Logger trace = Logger.getLogger("trace");

    public YahooUpdateOrdersTask(UpdateOrdersTask.Input update, YahooAccount account) {
        super(update, account);
    }

    @NotNull
    public String getLastUpdateOrderCustomField() {
        return YahooImportModule.YAHOO_LAST_UPDATE;
    }

    protected void checkSignIn() throws Exception {
        if (!account.isConfigured()) {
            throw new YahooImportException("Orders cannot be exported to Yahoo! because at least" +
                    " one of the required credentials is missing. "
                    + MessageConsole.buildSettingsLinkMessageForStoreAccount(account));
        }
    }


    public void sendUpdateRequests(long[] orderIds) throws Exception {
        doFulfillOrders(orderIds);
        // Timestamps are written for the whole batch once the fulfillment loop finishes; an
        // exception from doFulfillOrders skips this step.
        updateOrdersLastUpdateTimestamp(orderIds);
        trace.debug("Order fulfillment information submitted to Yahoo!");
        setWorkTask("Fulfillment information submitted to Yahoo!.");
    }

    public void doFulfillOrders(long[] orderIds) throws YahooImportException {
        boolean ok;
        OrderBuffer orderBuffer = OrderBuffer.getInstance();
        YahooOrdersService yahoows = new YahooOrdersService(account);
        for (long orderId : orderIds) {
            // Each order is loaded from the shared OrderBuffer by primary key, and only calls that
            // return true raise updateOrdersCount.
            ok = yahoows.fulfillOrder(orderBuffer.getOrderByPK(orderId));
            if (ok)
                updateOrdersCount++;
        }
    }

    protected void displayUpdateResults() {
        // With no successful updates, nothing is posted to the console.
        if (updateOrdersCount == 0) {
            return;
        }
        MessageConsole.addLineToHeader("Export Warnings",
                String.format(getMessagesTemplate().ordersUpdateMessage, "Yahoo!"),
                getOrdersSuccessfullyUpdatedMessage());
    }

    public String getOrdersSuccessfullyUpdatedMessage() {
        return String.format("Shipment information for %d order(s) posted to Yahoo!. Yahoo! may take" +
                " some time to update and reflect the new information.", updateOrdersCount);
    }

    public boolean isCancelAllowed() {
        return true;
    }
}
