/*
 * Downloads ReadyCloud orders placed between a since date and now, and keeps only those that match
 * the account's billing and shipping status filters. initUrlAndParameters picks the since date and
 * builds the query. importOrders first runs a one-time status search, then reads each order from
 * the importer. Orders older than since, or missing from the search's id set, are skipped; the
 * rest are collected in orders, which getOrders returns. If the status search fails, orders are
 * filtered only by date.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.base.Rs;
import com.selsavio.cordage.data.OrderImporter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.readycloud.ReadyCloudDownloadOrderTaskBase;
import com.selsavio.readycloud.ReadyCloudGetOrdersFilteredByStatusesTask;
import com.selsavio.util.SUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class ReadyCloudDownloadOrdersTask extends ReadyCloudDownloadOrderTaskBase {
    private static Logger trace = Logger.getLogger("trace");
    private static Logger log = Logger.getLogger(ReadyCloudDownloadOrdersTask.class);

    private final ArrayList<Order> orders = new ArrayList<Order>();
    private final ReadyCloudAccount account;
    /**
     * Reset to a new empty list at the start of each importOrders run and then handed to Rs.
     */
    public ArrayList<Long> importedIds;
    /**
     * Stays null until filterSearchOnce succeeds. It is set back to null on failure, which turns
     * off status filtering.
     */
    private ReadyCloudGetOrdersFilteredByStatusesTask filterSearch;

    public ReadyCloudDownloadOrdersTask(ReadyCloudAccount account) {
        this.account = account;
    }

    @NotNull
    public List<Order> getOrders() {
        return orders;
    }

    protected void initUrlAndParameters() {
        // A since date set beforehand is kept; only a null one falls back to the last-three-days
        // start.
        if (since == null) since = getDefaultSinceDate();
        url = ReadyCloudAPI.getInstance().getReadyCloudURL("/api/v1/order_restore/");

        // Both bounds use the same pattern with a zone offset, so the request covers since through
        // the current moment.
        String sinceStr = SUtility.dateAsString("yyyy-MM-dd'T'HH:mm:ssZ",  since);
        String todayStr = SUtility.dateAsString("yyyy-MM-dd'T'HH:mm:ssZ", new DateTime());
		params.put("unique_by", "primary_id");
        params.put("order_time__gte", sinceStr);
        params.put("order_time__lte", todayStr);
		params.put("format", "json");
    }

    @SuppressWarnings("ConstantConditions")
    protected void importOrders(@NotNull OrderImporter importer) {
        importedIds = new ArrayList<Long>();

        filterSearchOnce();

        long t = System.currentTimeMillis();
        Order o;
        // workDone counts every order read, skipped ones included, so the batch log reports orders
        // read rather than orders kept.
        while ((o = importer.nextOrder()) != null) {
            workDone++;

            if (isCancelling()) {
                acknowledgeCancel();
                break;
            }

            // The order date is compared after multiplying by 1000, so it is held in seconds while
            // since is in milliseconds; for example, 1000 becomes 1,000,000 ms.
            if (o.getOrderDate() * 1000L < since.getMillis()) {
                trace.info("Skipping ReadyCloud Order " + o + " since it's older than " + since +".");
                continue;
            }

            // Matching uses the string form of the unique id, because the search result holds ids
            // as strings.
            if (filterSearch != null && !filterSearch.uniqueOrderIds.contains(o.getUniqueId().toString())) {
                trace.info("Skipping ReadyCloud Order " + o + " since it's doesn't match import filter.");
                continue;
            }

            orders.add(o);
            importer.orderCount ++;
        }
        Rs.getInstance().setLastImportOrderTrueIds(importedIds, true);
        CoreUtil.multiTock(t, "Batch imported " + workDone + " orders");

        // Also catches a cancel request that arrives after the last order has been read.
        if (isCancelling()) acknowledgeCancel();
    }

    /**
     * The guard makes the status search run at most once per task. A failed call is logged and
     * leaves filterSearch null, so the import goes on without the status filter.
     */
    private void filterSearchOnce() {
        if (filterSearch != null) return;
        filterSearch = new ReadyCloudGetOrdersFilteredByStatusesTask(ReadyCloudAPI.getInstance());
        filterSearch.setOrderTimeFrom(since);
        filterSearch.setBillingStatuses(account.getImportBillingStatuses());
        filterSearch.setShippingStatuses(account.getImportShippingStatuses());

        try {
            call(filterSearch);
        } catch (Exception e) {
            log.error(e, e);
            filterSearch = null;
        }
    }

    @NotNull
    private DateTime getDefaultSinceDate() {
        return ImportExportModule.DateRange.LAST_3_DAYS.getStartDate();
    }
}
