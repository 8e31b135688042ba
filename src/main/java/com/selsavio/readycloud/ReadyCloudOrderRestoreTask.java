/*
 * Restores orders from ReadyCloud's order restore endpoint into the local order buffer. It does
 * this by supplying the first URL and parameters and a per-page import step to the download base
 * class. The date range comes from the restore dialog controller, so that range must be set before
 * the task runs. Each page's parsed orders are saved one by one. Orders that cannot be overwritten
 * are reported and skipped, and the saved IDs are passed to Rs as the last import.
 */
package com.selsavio.readycloud;

import com.selsavio.base.Rs;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrdersExist;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudOrderRestoreTask extends ReadyCloudDownloadOrderTaskBase {

    private static final Logger log = Logger.getLogger(ReadyCloudOrderRestoreTask.class);
    /**
     * Replaced with a new list on each page, so it holds the IDs saved from the page imported most
     * recently.
     */
    public ArrayList<Long> importedIds;

    public ReadyCloudOrderRestoreTask() {
        setName("Restore ReadyCloud Orders");
    }

    @Override
    protected void initUrlAndParameters() {
        url =  ReadyCloudAPI.getInstance().getReadyCloudURL("/api/v1/order_restore/");
        ReadyCloudRestoreDialogController controller = ReadyCloudRestoreDialogController.getInstance();
        // Asks the server to return each order once per primary_id.
        params.put("unique_by", "primary_id");
        // The values are read from the restore dialog singleton when the first request is
        // prepared.
        params.put("order_time__gte", controller.getStartDate());
        params.put("order_time__lte", controller.getEndDate());
    }

    @Override
    protected void importOrders(@NotNull OrderImporter importer) {
        OrderBuffer buffer = OrderBuffer.getInstance();
        importedIds = new ArrayList<>();
        Order o;
        long t = System.currentTimeMillis();

        while ((o = importer.nextOrder()) != null) {
            // workDone starts from the page offset set by the base class. For example, offset 100
            // plus 25 orders ends at 125.
            workDone++;
            if (!isCancelling()) {
                try {
                    // saveOrder returns the stored order's id; only orders saved without error are
                    // recorded and counted.
                    importedIds.add(buffer.saveOrder(o, true));
                    importer.orderCount++;
                } catch (OrdersExist e) {
                    log.error(e, e);
                    // The order is skipped and shown in the message console; the rest of the page
                    // goes on.
                    MessageConsole.addLineToHeader("Import Error", importer.getName() + " Error", o + " was skipped because it couldn't be overwritten.");
                }
            } else {
                acknowledgeCancel();
                break;
            }
        }
        // Passes this page's saved ids to Rs even when the loop stopped early for a cancel.
        Rs.getInstance().setLastImportOrderTrueIds(importedIds, true);
        CoreUtil.multiTock(t, "Batch imported " + workDone + " orders");

        if (isCancelling()) {
            acknowledgeCancel();
        }
    }

    @Override
    public List<Order> getOrders() {
        // Orders are saved straight to the buffer as they are read, so there is no list to return.
        throw new UnsupportedOperationException("getOrders() not supported");
    }

}
