/*
 * Downloads orders for one NeweggAccount in the background. It checks that the account is
 * configured, sends one request per ready-to-ship status, then converts each response's
 * OrderInfoList into Orders collected in the orders field. call always returns null, and results
 * are read through getOrders. Cancellation is checked once after downloading and once after
 * converting.
 */
package com.selsavio.plugins.modules.newegg;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.selsavio.cordage.orders.Order;
import com.selsavio.importing.DownloadOrdersTask;
import com.selsavio.plugins.modules.newegg.ws.Newegg;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeweggOrdersDownloadTask extends DownloadOrdersTask {

    private final static Logger trace = Logger.getLogger("trace");
    private final static Logger log = Logger.getLogger("log");

    /**
     * Null until call runs. Each run of call replaces it with a new list.
     */
    public ArrayList<Order> orders; //Orders converted from the Newegg responses.
    private NeweggOrderToTrueOrder converter;
    private NeweggAccount account;

    public NeweggOrdersDownloadTask(@NotNull NeweggAccount account) {
        this.account = account;
    }

    @Override
    public List<Order> getOrders() {
        return orders;
    }

    @Nullable
    @Override
    public Object call() throws Exception {

        // A fresh list on each run, so repeated runs do not duplicate orders.
        orders = new ArrayList<Order>();

        // Progress is reset here, and downloadOrders and processOrders each reset it again when
        // they start.
        totalWork = -1L;
        workDone = 0;

        trace.info("Initiating call to Newegg to fetch orders");
        List<JSONObject> neweggOrders = downloadOrders();
        // Checked only between the phases, after every status request has finished.
        if (isCancelling()) {
            acknowledgeCancel();
            return null;
        }
        // Null means the account is not configured. downloadOrders has already posted a console
        // message.
        if (neweggOrders == null) {
            return null;
        }

        for (JSONObject neweggOrderJSON : neweggOrders) {
            processOrders(neweggOrderJSON);
        }
        // Orders converted before cancelling stay in the list, but the count is not logged.
        if (isCancelling()) {
            acknowledgeCancel();
            trace.info("Cancelling newegg request.");
            return null;
        }
        trace.info(String.format("Downloaded %d orders", orders.size()));


        return null;
    }

    /**
     * Each response holds its orders under ResponseBody.OrderInfoList. Every entry is converted
     * and appended to orders.
     */
    private void processOrders(@NotNull JSONObject orderJSONObject) throws Exception {

        setWorkTask("Processing orders...");
        totalWork = -1L;
        workDone = 0;

        try {
            JSONArray orderObject = orderJSONObject.optJSONObject("ResponseBody").optJSONArray("OrderInfoList");

            converter = new NeweggOrderToTrueOrder();

            for (int i = 0; i < orderObject.length(); i++) {

                JSONObject eachOrderObject = orderObject.getJSONObject(i);
                trace.debug("Converting order" + i);
                orders.add(converter.toReadyShipperOrder(eachOrderObject));

            }

        } catch (JSONException e) {
            trace.error("Unable to process Newegg order JSON.", e);
            // A malformed entry aborts processing. The error is rethrown after passing through
            // NeweggExceptionConverter.
            throw new NeweggExceptionConverter(e).getException();

        }
    }

    @Nullable
    private List<JSONObject> downloadOrders() throws Exception {

        setWorkTask("Downloading orders...");
        totalWork = -1L;
        workDone = 0;

        // An unconfigured account stops the download before any request is made.
        if (!account.isConfigured()) {
            MessageConsole.addLineToHeader(
                    "Import Error",
                    "Newegg Error",
                    "Orders cannot be imported from Newegg because at least one of the required credentials is missing.");
            return null;
        }


        Newegg newegg = new Newegg(account);

        List<JSONObject> orderResponses = new ArrayList<JSONObject>();

        try {
            // One request per status code, using since from DownloadOrdersTask. With the default
            // statuses this makes two calls, for "1" then "0". A failure on any status aborts the
            // whole download.
            for (NeweggOrderStatus neweggOrderStatus : account.getReadyToShipOrderStatuses()) {
                orderResponses.addAll(newegg.getOrdersSinceForStatus(since, neweggOrderStatus.value));
            }
        } catch (UnirestException unirestEx) {
            log.error(unirestEx, unirestEx);
            // Both catch blocks log the error, then rethrow it after passing it through
            // NeweggExceptionConverter.
            throw new NeweggExceptionConverter(unirestEx).getException();

        } catch (Exception ex) {
            log.error(ex, ex);
            throw new NeweggExceptionConverter(ex).getException();

        }
        // Returns the raw response objects, each holding a list of orders that processOrders
        // converts.
        return orderResponses;
    }


    @Override
    public boolean isCancelAllowed() {
        // Cancellation is always allowed; call honours it at its two checkpoints.
        return true;
    }
}
