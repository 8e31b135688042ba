/*
 * Posts tracking details for a list of shipped orders to Volusion as a background task shown in a
 * progress dialog. call checks that the account has an order URL, then for each order id builds an
 * XML feed in getFulfillmentData, posts it through executeQuery and records the update time on the
 * order when Volusion accepts it or reports a duplicate. Per-order failures go to the message
 * console and do not stop the loop; a closing line counts the accepted orders. workDone advances
 * once per order and drives the progress text from getWorkTask.
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.xml.MissingRootException;
import com.selsavio.cordage.xml.XMLRequest;
import com.selsavio.cordage.xml.XMLResponseDocument;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xml.sax.SAXException;

/**
 * Posts the shipment information of shipped orders to Volusion.
 */
public class VolusionExport extends BackgroundTask {
    private static Logger log = Logger.getLogger(VolusionExport.class);
    private static Logger trace = Logger.getLogger("trace");
    private static final String SHIPMENT_INFORMATION_POSTED_TO_VOLUSION = "Shipment information posted to Volusion.";
    /**
     * The caller's array is kept by reference, not copied.
     */
    long[] orderIds;
    private final VolusionAccount account;

    public VolusionExport(long[] shippedOrderIds, VolusionAccount acc) {
        super("Volusion Export");

        orderIds = shippedOrderIds;
        // One unit of work per order; a null array throws NullPointerException here.
        totalWork = orderIds.length;
        account = acc;
    }

    @Override
    public Object call() throws Exception {
        // Check if the account is valid and configured

        if (!account.isConfigured()) {
            // Add the message to the message console.
            MessageConsole.addLineToHeader("Export Warnings", "Volusion Error",
                    "Orders cannot be exported to Volusion because at least one of the required credentials is missing.");

            return null;
        }
        // Checked after the configuration test, so an unconfigured account reports the missing URL
        // even when the list is empty.
        if (orderIds.length == 0) {
            SStandardDialog.displayWarningDialog("No shipped Orders to submit to Volusion", false);
            return null;
        }

        int successfullyUpdatedOrders = 0;

        for (long orderId : orderIds) {
            // if the task was just cancelled then acknowledge that and clean up
            if (isCancelling()) {
                // Orders not yet reached are left untouched; the summary below still counts those
                // already updated.
                acknowledgeCancel();
                break;
            }
            String errorMessage;
            try {
                // A null status means getFulfillmentData skipped the order and already logged why,
                // so no second message is added below.
                String status = doFulfillOrder(orderId);
                // Only the exact success text counts; otherwise the status is Volusion's own
                // message and is reported as is.
                if (SHIPMENT_INFORMATION_POSTED_TO_VOLUSION.equals(status)) {
                    updateTimestamp(orderId); // record the time of the update on the order

                    successfullyUpdatedOrders++;
                    errorMessage = null;
                } else if (status != null && status.contains("duplicate")) {
                    // A duplicate reply is still stamped, but the order is not counted as a
                    // success and gets a console note.
                    updateTimestamp(orderId);

                    errorMessage = "this order has already been updated";
                } else {
                    errorMessage = status;
                }
            } catch (Exception e) {
                // Exceptions are caught per order, so one failed post does not stop the remaining
                // orders.
                log.error(e, e);
                trace.info(e, e);

                errorMessage = "order could not be exported. Volusion error: " + e.getMessage();
            }

            if (errorMessage != null) {
                // Add the message to the message console.
                MessageConsole.addLineToHeader("Export Warnings", "Volusion Export", MessageConsole.orderMessage(OrderBuffer.getInstance().getOrderByPK(orderId), errorMessage));
            }

            // Incremented for skipped and failed orders too, so progress reaches totalWork when
            // the loop ends without cancelling.
            workDone++;
        }
        if (successfullyUpdatedOrders > 0) {
            MessageConsole.addLineToHeader("Export Warnings", "Volusion Export", String.format("%d order(s) successfully updated to Volusion", successfullyUpdatedOrders));
        }

        trace.info("Volusion export operation is completed.");
        return null;
    }

    @Nullable
    private Order updateTimestamp(long orderId) {
        // The order is locked only to write the timestamp; the finally block releases the lock
        // even if setting it throws.
        Order o = OrderBuffer.getInstance().getAndLockOrder(orderId); // Need for timestamp only
        try {

            if (o != null) {
                o.setLastUpdateTimeStamp("VOLUSION_LAST_UPDATE", new DateTime());
            }
        } finally {
            OrderBuffer.getInstance().releaseOrderLock(o);
        }
        return o;
    }

    @NotNull
    public String getWorkTask() {
        // Example: with 3 orders and workDone 1 this shows "Exporting order 1 out of 3..."; with
        // an empty list or once workDone reaches 3 it shows "Preparing...".
        if (totalWork > 0 && workDone < totalWork) {
            return String.format("Exporting order %d out of %d...", getWorkDone(), getTotalWork());
        } else {
            return String.format("Preparing...");
        }
    }

    public static void export(long[] selectedOrders, VolusionAccount acc) {
        VolusionExport exporter = new VolusionExport(selectedOrders, acc);

        TaskProgressDialog.execute(exporter, false);
    }

    @Nullable
    private String executeQuery(@Nullable String request) throws SAXException, IOException {
        // A null feed means the order was skipped; it passes through as a null status without any
        // request.
        if (request == null) {
            return null;
        }
        XMLRequest xmlRequest = new XMLRequest();
        String orderUrl = account.getOrderUrl().toString("");
        // The update endpoint is the order URL cut just before "EDI_Name" with
        // "Import=Insert-Update" appended; a URL without "EDI_Name" makes indexOf return -1 and
        // substring throw, which call reports as an export error for that order.
        String updateOrderUrl = orderUrl.substring(0, orderUrl.indexOf("EDI_Name"));
        updateOrderUrl = updateOrderUrl + "Import=Insert-Update";
        trace.info("Update URL:" + updateOrderUrl);
        xmlRequest.setQuery(request);
        XMLResponseDocument response = xmlRequest.makeQueryPost(updateOrderUrl, "application/x-www-form-urlencoded");
        // The reply must contain TrackingNumbers or ReturnResult, checked in that order; the
        // element found becomes the root for reading Success and Message, and anything else is
        // treated as unexpected.
        if (response.toString().contains("TrackingNumbers")) {
            try {
                response.setRoot("//TrackingNumbers");
            } catch (MissingRootException e) {
                log.error("Got unexpected response: " + response.toString());
                throw new SAXException("Unexpected response.");
            }
        } else if (response.toString().contains("ReturnResult")) {
            try {
                response.setRoot("//ReturnResult");
            } catch (MissingRootException e) {
                log.error("Got unexpected response: " + response.toString());
                throw new SAXException("Unexpected response.");
            }
        } else {
            log.error("Got unexpected response: " + response.toString());
            throw new SAXException("Unexpected response.");
        }

        DBString error = response.getOne("Success");
        // Only an explicit "False" is a failure, returning Volusion's Message; any other Success
        // value counts as posted.
        if ("False".equals(error.toString())) {
            return response.getOne("Message").toString();
        }
        return SHIPMENT_INFORMATION_POSTED_TO_VOLUSION;
    }

    @Nullable
    private String doFulfillOrder(long orderId) throws SAXException, IOException {
        String request = getFulfillmentData(orderId);
        return executeQuery(request);
    }

    @Nullable
    private String getFulfillmentData(long orderId) {
        OrderBuffer buffer = OrderBuffer.getInstance();
        Order o = buffer.getOrderByPK(orderId);
        StringBuilder sbFulfillment = null;
        // Deleted orders (null) and unshipped orders produce no feed; the console message tells
        // the two cases apart.
        if (o != null && o.hasShipped()) {
            sbFulfillment = new StringBuilder();
            sbFulfillment.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            sbFulfillment.append("<xmldata>");
            // One TrackingNumbers element per box, each repeating the order-level id, carrier,
            // ship date and cost; an order with no boxes yields an empty xmldata element.
            for (OrderBox box : o.getBoxes()) {
                sbFulfillment.append("<TrackingNumbers>");
                sbFulfillment.append("<OrderID>").append(o.getId()).append("</OrderID>");
                sbFulfillment.append("<Gateway>").append(OrderService.getEffectiveShipViaProvider(o)).append("</Gateway>");
                sbFulfillment.append("<ShipDate>").append(formatDate(o.getShipDBDate())).append("</ShipDate>");
                sbFulfillment.append("<Shipment_Cost>").append(o.getEffectiveShipCost().getAmountString())
                        .append("</Shipment_Cost>");
                // Based on the ship via and the service type need to get a match from the Volusion shipping Methods
                String shippingMethodId = account.getVolusionShipServicesInstance()
                                                    .getShippingMethodId(OrderService.getEffectiveShipType(o).getString());
                trace.info("Ship ID:" + shippingMethodId);
                // ShippingMethodID is left out when the mapping has no match for the order's ship
                // type.
                if (shippingMethodId != null) {
                    sbFulfillment.append("<ShippingMethodID>").append(shippingMethodId).append("</ShippingMethodID>");
                }
                // Tracking numbers that are empty, N/A or longer than 30 characters are sent as
                // "N/A".
                sbFulfillment.append("<TrackingNumber>")
                        .append(isTrackingNumberValid(box.getTrackingNumber()) ?
                                                                 box.getTrackingNumber().toString() : "N/A")
                        .append("</TrackingNumber>");
                // Both flags are sent as true on every box, asking Volusion to mark the order
                // shipped and send its shipped email.
                sbFulfillment.append("<MarkOrderShipped>").append(String.valueOf(true)).append("</MarkOrderShipped>");
                sbFulfillment.append("<SendShippedEmail>").append(String.valueOf(true)).append("</SendShippedEmail>");
                sbFulfillment.append("</TrackingNumbers>");
            }
            sbFulfillment.append("</xmldata>");
            trace.debug("Volusion Export: Feed content:\n" + sbFulfillment.toString());
        } else {
            String msg = "An order was skipped because it has been deleted.";
            if (o != null) {
                msg = o + " was skipped because it has not been shipped.";
            }
            MessageConsole.addLineToHeader("Export Warnings", "Volusion Error", msg);
        }
        return sbFulfillment == null ? null : sbFulfillment.toString();
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    private boolean isTrackingNumberValid(DBString trackingNumber) {
        // Example: a 31-character number is replaced by "N/A", while a 30-character one is sent.
        return !trackingNumber.isEmptyOrNA() && trackingNumber.toString("").length() <= 30;
    }

    private static String formatDate(@NotNull DBDate date) {
        // Ship dates are sent as month/day/year with 24-hour time and seconds.
        DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");
        trace.debug("Ship Date:" + date + " Formatted Date:" + date.toString(DT_FORMAT, ""));
        return date.toString(DT_FORMAT, "");
    }
}
