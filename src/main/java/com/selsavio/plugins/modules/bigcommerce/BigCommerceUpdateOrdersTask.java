/*
 * Sends shipment details for chosen orders back to BigCommerce. sendUpdateRequests hands the ids
 * to updateOrders, which locks each order in the shared OrderBuffer and calls updateOrder.
 * updateOrder asks BigCommerce whether the order already has a shipment, then either updates the
 * first shipment's tracking numbers with a PUT or posts one new shipment per box. Request bodies
 * are built as JSON and sent as XML. totalWork and workDone drive the progress text in
 * getWorkTask, and results and failures are reported to the MessageConsole.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.importing.UpdateStoreOrdersTask;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.modules.bigcommerce.ws.BigCommerce;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * This class posts a message to BigCommerce about order being changed.
 */
public class BigCommerceUpdateOrdersTask extends UpdateStoreOrdersTask<BigCommerceAccount> {

    private final static Logger log = Logger.getLogger(BigCommerceUpdateOrdersTask.class);
    private final static Logger trace = Logger.getLogger("trace");

    /**
     * Shared order store; every order taken from it with getAndLockOrder must be released, which
     * the finally block in updateOrders does.
     */
    @NotNull
    private final OrderBuffer buffer;

    /**
     * Counts successful updates for the summary message; updateOrders never resets it, so it keeps
     * counting across calls on the same task.
     */
    private int updateOrdersCount = 0;

    public BigCommerceUpdateOrdersTask(UpdateOrdersTask.Input input, BigCommerceAccount account) {
        super(input, account);
        buffer = OrderBuffer.getInstance();
    }

    @NotNull
    @Override
    public String getLastUpdateOrderCustomField() {
        return BigCommerceImportModule.BIGCOMMERCE_LAST_UPDATE;
    }


    @Override
    protected void checkSignIn() throws Exception {
        if (!account.isConfigured()) {
            throw new Exception("Orders cannot be imported from BigCommerce because at least one of the required credentials is missing. "
                    + MessageConsole.buildSettingsLinkMessageForStoreAccount(account));
        }
    }

    @Override
    public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
        // A cancel requested before any work starts is acknowledged and no request is sent.
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }
        updateOrders(CoreUtil.toLong(orderIds));
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    @NotNull
    public String getWorkTask() {
        // Shows the counter only while work is in progress; before work is set, and once all
        // orders are done, it reads "Preparing...".
        if (totalWork > 0 && workDone < totalWork) {
            return String.format("Exporting order %d out of %d...", getWorkDone(), getTotalWork());
        }

        return String.format("Preparing...");
    }

    private void updateOrders(@NotNull ArrayList<Long> ordersToUpdate) throws Exception {
        // With an empty list the message is shown and the thread sleeps one second. The loop then
        // does nothing and no summary is printed.
        if (ordersToUpdate.size() == 0) {
            setWorkTask("Nothing to update...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error(e, e);
            }
        }

        totalWork = ordersToUpdate.size();
        workDone = 0;
        for (long id : ordersToUpdate) {
            if (isCancelling()) {
                acknowledgeCancel();
                break;
            }
            // A null result skips the order. The finally block still runs, but workDone is not
            // increased for that id.
            Order order = buffer.getAndLockOrder(id);
            try {
                if (order == null) {
                    continue;
                }
                updateOrder(order);
                updateOrdersCount++;

                // Reached only when updateOrder did not throw, so a failed export leaves the
                // order's last-update timestamp unchanged.
                updateTimestamp(order);
            } catch (Exception e) {
                log.error(e, e);
                trace.info(e, e);
                MessageConsole.addLineToHeader("Export Warnings", "BigCommerce Error",  "Order could not be exported. BigCommerce error: " + e.getMessage());
            } finally {
                buffer.releaseOrderLock(order);
            }
            workDone++;
        }

        // The summary line appears only when at least one order succeeded, counting earlier calls
        // on this task as well.
        if (updateOrdersCount > 0) {
            MessageConsole.addLineToHeader("Export Warnings", "BigCommerce Export", String.format("%d order(s) successfully updated to BigCommerce", updateOrdersCount));
        }
    }

    private void updateTimestamp(@NotNull Order o) {
        o.setLastUpdateTimeStamp(BigCommerceImportModule.BIGCOMMERCE_LAST_UPDATE, new DateTime());
    }

    public void updateOrder(@NotNull Order o) {
        // Requests are always built and sent as XML here, since the flag is fixed to false.
        final boolean IS_CONTENT_TYPE_JSON = false;
        String shipmentId = isShipmentExist(o, IS_CONTENT_TYPE_JSON);
        if (shipmentId != null)
            updateShipmentRequest(o, IS_CONTENT_TYPE_JSON, shipmentId);
        else
            createShipmentRequest(o, IS_CONTENT_TYPE_JSON);
    }

    /**
     * Returns the ID of the first shipment of the order, or null if BigCommerce didn't return any shipment
     * or the response couldn't be processed.
     */
    @Nullable
    private String isShipmentExist(@NotNull Order o, boolean isJSON) {
        String shipmentId = null;
        try {
            // Each configured URL has the literal "ID" replaced by the order's id. A missing count
            // field reads as 0 through optLong, so the order is then treated as having no
            // shipments.
            HttpResponse<JsonNode> response = BigCommerce.getJson(account.getOrderShipmentsCount().replace("ID", "" + o.getId()), account.getBigCommerceUsername().toString(), account.getUserKey().toString());
            JSONObject jsonResponse = response.getBody().getObject();
            if (jsonResponse.optLong("count") == 0) {
                return null;
            }

            HttpResponse<String> responseRaw = BigCommerce.getRawBody(account.getOrderShipmentsUrl().replace("ID", "" + o.getId()), account.getBigCommerceUsername().toString(), account.getUserKey().toString());
            String responseStr = responseRaw.getBody();
            // XML is converted to JSON; a single shipment element is wrapped in brackets so that it
            // parses as a one-item array, while several shipment elements already form an array.
            if (!isJSON) {
                // org.json turns one shipment element into an object and repeated elements into an
                // array.
                Object shipment = XML.toJSONObject(responseStr).getJSONObject("shipments").get("shipment");
                responseStr = shipment instanceof JSONArray ? shipment.toString() : "[" + shipment + "]";
            }
            JSONArray shipments = new JSONArray(responseStr);
            // Only the first shipment's id is used; optString gives an empty string if that entry
            // has no id.
            shipmentId = shipments != null ? shipments.getJSONObject(0).optString("id") : null;
            trace.debug("For Order:" + o.getOrderNumberString().getString() + " BigCommerce Fulfillment ID found:" + shipmentId);

        } catch (IOException e) {
            shipmentId = null;
            log.error(e, e);
        } catch (Exception e) {
            shipmentId = null;
            log.error("Unable to process BigCommerce order Fulfillment JSON.", e);
        }
        return shipmentId;
    }

    private int createShipmentRequest(@NotNull Order o, boolean isJSON) {
        int status = -1;
        try {
            // One POST is sent per box, each carrying that box's tracking number and items.
            for (OrderBox box : o.getBoxes()) {
                String shipmentRequest = isJSON ? getShipmentReqJSON(o, box).toString() : XML.toString(getShipmentReqJSON(o, box));
                trace.debug("ShipmentReq:" + shipmentRequest);

                HttpRequest generateFulfillment = new HttpRequest();
                // Basic credentials are the Base64 of "username:key". The body is sent as XML when
                // isJSON is false.
                generateFulfillment.getWebBytes(account.getOrderShipmentsUrl().replace("ID", "" + o.getId()), Base64.base64Encode((account.getBigCommerceUsername().toString() + ":" + account.getUserKey().toString()).getBytes()), "POST", isJSON ? "application/json" : "application/xml", shipmentRequest);
                trace.debug("Create Shipment Order status for Order number:" + o.getOrderNumberString().getString() + " is " + status);
            }
        } catch (IOException e) {
            status = -1;
            log.error(e, e);
            // Network errors are rethrown so the caller's catch reports the order as failed. JSON
            // errors below are only logged, and the order then still counts as updated.
            throw new RuntimeException(e.getMessage(), e);
        } catch (JSONException e) {
            status = -1;
            log.error(e, e);
        }
        return status;
    }

    private int updateShipmentRequest(@NotNull Order o, boolean isJSON, String shipmentId) {
        int status = -1;
        try {
            String shipmentRequest = isJSON ? getUpdateShipmentReqJSON(o).toString() : XML.toString(getUpdateShipmentReqJSON(o));

            HttpRequest updateRequest = new HttpRequest();
            // "FID" is replaced before "ID" because "FID" contains "ID". With shipment 7 and order
            // 42, the reverse order would turn "FID" into "F42" and the shipment id would be lost.
            String response = new String(updateRequest.getWebBytes(account.getOrderShipmentsUpdateUrl().replace("FID", shipmentId).replace("ID", "" + o.getId()), Base64.base64Encode((account.getBigCommerceUsername().toString() + ":" + account.getUserKey().toString()).getBytes()), "PUT", isJSON ? "application/json" : "application/xml", shipmentRequest.toString()));
            trace.debug("Update Order status for Order number:" + o.getOrderNumberString().getString() + " is " + response);
        } catch (IOException e) {
            status = -1;
            log.error(e, e);
            throw new RuntimeException(e.getMessage(), e);
        } catch (JSONException e) {
            status = -1;
            log.error("Unable to create  BigCommerce order Fulfillment JSON.", e);
        }
        return status;
    }

    /*
    Builds the body of the request that creates a shipment for the given box.
     */
    @NotNull
    private JSONObject getShipmentReqJSON(@NotNull Order o, @NotNull OrderBox box) throws JSONException {

        JSONObject shipmentRequest = new JSONObject();
        JSONObject shipment = new JSONObject();
        // The shipping address id comes from the order's "Shipping Address ID" custom field.
        shipment.put("order_address_id", o.getCustom("Shipping Address ID"));
        if (StringUtils.isNotEmpty(box.getTrackingNumber().getString()))
            shipment.put("tracking_number", box.getTrackingNumber().getString());

        // The comment joins the effective ship via and ship type with " - ".
        shipment.put("comments", OrderService.getEffectiveShipVia(o).join(OrderService.getEffectiveShipType(o), " - "));

        // i keeps array positions contiguous even when promotion lines are skipped.
        int i = 0;
        JSONObject items = new JSONObject();
        JSONArray item = new JSONArray();
        for (OrderItem oItem : box.getItems()) {
            if (!isPromotionLineItem(oItem)) {
                JSONObject itemInfo = new JSONObject();
                itemInfo.put("order_product_id", oItem.getItemId().getString());
                itemInfo.put("quantity", oItem.getQuantity());
                item.put(i++, itemInfo);
            }
        }
        // Nesting the array under "item" makes XML.toString write one repeated item element per
        // product inside items.
        items.put("item", item);
        shipment.put("items", items);
        shipmentRequest.put("shipment", shipment);

        trace.debug("Shipment Order JSON  Request : " + shipmentRequest.toString());
        return shipmentRequest;
    }

    private boolean isPromotionLineItem(@NotNull OrderItem oItem) {
        try {
            // Lines with a negative unit price count as promotions and are left out of shipments.
            // An unset price counts as a normal item.
            return oItem.getUnitPrice().getAmount().doubleValue() < 0.0;
        } catch (DBUnsetException e) {
            return false;
        }
    }

    @NotNull
    private JSONObject getUpdateShipmentReqJSON(@NotNull Order o) throws JSONException {

        JSONObject shipmentReqJSON = new JSONObject(), shipping = new JSONObject();
        // The update carries only tracking numbers. When the order has none, an empty shipment
        // element is sent.
        if (StringUtils.isNotEmpty(OrderService.getTrackingNumbers(o))) {
            shipping.put("tracking_number", OrderService.getTrackingNumbers(o));
        }

        shipmentReqJSON.put("shipment", shipping);
        trace.debug("Shipment Update Order JSON  Request : " + shipmentReqJSON.toString());
        return shipmentReqJSON;
    }
}
