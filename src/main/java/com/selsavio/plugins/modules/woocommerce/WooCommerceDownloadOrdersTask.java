/*
 * Downloads recent orders from one WooCommerce account as a cancellable background task. call
 * first checks that the credentials were verified, then defaults the start date to the last three
 * days. It fetches orders with the account's ready-to-ship statuses and hands the JSON to
 * processOrderResponse, which converts it and appends the results to orders. Results are read
 * through getOrders afterwards, since call itself returns null on every path.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.modules.woocommerce.ws.WooCommerce;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class WooCommerceDownloadOrdersTask extends DownloadOrdersTask {

    private static final Logger trace = Logger.getLogger("trace");
    private static final Logger log = Logger.getLogger("log");
    /**
     * Replaced with a fresh list on each run that passes the credentials check, so earlier results
     * are discarded.
     */
    public ArrayList<Order> orders;

    @NotNull
    private final WooCommerceAccount account;

    public WooCommerceDownloadOrdersTask(@NotNull WooCommerceAccount account) {
        this.account = Preconditions.checkNotNull(account);
    }

    @NotNull
    public WooCommerceAccount getAccount() {
        return account;
    }

    @Override
    public List<Order> getOrders() {
        return orders;
    }

    @Override
    public Object call() throws Exception {
        if (!account.isConfigured()) {
            // Without verified credentials no request is made, and the user is told through the
            // message console instead.
            MessageConsole.addImportCredentialsMissingMessageForStoreAccount(account);
            return null;
        }

        // since is inherited; a start date set by the caller wins, otherwise the range's start
        // date is used.
        if (since == null) {
            since = Preconditions.checkNotNull(ImportExportModule.DateRange.LAST_3_DAYS.getStartDate());
        }

        orders = new ArrayList<>();

        totalWork = -1;//<-- Show activity indicator, total orders not known yet
        workDone = 0;

        trace.info("Initiating call to WooCommerce to fetch orders");
        setWorkTask("Calling WooCommerce to fetch orders...");

        WooCommerce shopify = new WooCommerce(account);
        // Statuses are split on commas exactly as stored, so "pending,processing" requests two
        // statuses.
        String[] statuses = account.getReadyToShipOrderStatuses().split(",");
        JSONObject orderJson = shopify.fetchOrders(since, statuses);

        // Cancellation is checked only between the fetch and the conversion, not during them.
        if (isCancelling()) {
            acknowledgeCancel();
            return null;
        }

        setWorkTask("Processing orders...");
        processOrderResponse(orderJson);

        if (isCancelling()) {
            acknowledgeCancel();
            trace.info("Cancelling WooCommerce request.");
            return null;
        }

        trace.info(String.format("Downloaded %d orders", orders.size()));
        return null;
    }

    private void processOrderResponse(@NotNull JSONObject orderJson) throws Exception {

        setWorkTask("Processing orders...");

        totalWork = -1;//<-- Show activity indicator, total orders not known yet
        workDone = 0;

        WooCommerce woocommerce = new WooCommerce(account);
        WooCommerceOrderToTrueOrder orderConverter = new WooCommerceOrderToTrueOrder();
        // A null list from the converter counts as no orders; the account's ships-by-itself flag
        // is passed through to the conversion.
        List<Order> orderList = orderConverter.toReadyShipperOrder(woocommerce, orderJson, account.getShipsByItself());
        if(orderList != null) {
            orders.addAll(orderList);
        }
    }

    @Override
    public boolean isCancelAllowed()
    {
        return true;
    }
}
