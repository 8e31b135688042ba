/*
 * Filters ReadyCloud organization orders on the client side and collects the unique IDs of those
 * that match. The base task calls doOrdersPage once for each fetched page. Each entry in "results"
 * is tested against the order-time range and the allowed billing and shipping statuses. Matching
 * entries that have a "unique_id" are added to uniqueOrderIds, and a page counter is advanced for
 * logging.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.orders.BillingStatus;
import com.selsavio.cordage.orders.ShippingStatus;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the unique IDs of organization orders that match the time and status filters.
 */
public class ReadyCloudGetOrdersFilteredByStatusesTask extends ReadyCloudGetOrganizationOrdersTask {

    private static final Logger trace = Logger.getLogger("trace");
    /**
     * Stores unique IDs tested on the client side
     */
    public List<String> uniqueOrderIds = new ArrayList<String>();
    /**
     * Counts pages handled, including pages that have no "results" key.
     */
    public int pagesProcessed = 0;

    public ReadyCloudGetOrdersFilteredByStatusesTask(ReadyCloudAPI rc) {
        super(rc);
    }
    
    @Override
    public void doOrdersPage(@NotNull JSONObject jsonOrders) {
        trace.info("Processing order page " + getPageNumber());
        if (jsonOrders.has("results")) {
            try {
                JSONArray orders = jsonOrders.getJSONArray("results");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    // The unique_id check comes after matches, so orders without an ID are dropped
                    // silently even when they pass the filters.
                    if (matches(order) && order.has("unique_id")) {
                        String uniqueId = order.getString("unique_id");
                        uniqueOrderIds.add(uniqueId);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON inside "results" is raised as an AssertionError, which leaves
                // this method and the calling task.
                throw new AssertionError(e);
            }
        }
        pagesProcessed++;
    }

    private int getPageNumber() {
        // One-based number of the page being processed, for the log line.
        return pagesProcessed + 1;
    }

    /**
     * Filter by client-side data.
     *
     * @return True, if the order in the resources list satisfies the filter conditions
     */
    private boolean matches(@NotNull JSONObject order) {

        DateTime orderedAt = getOrderedAt(order);
        BillingStatus billingStatus = getOrderBillingStatus(order);
        ShippingStatus shippingStatus = getOrderShippingStatus(order);

        // Orders with no readable "ordered_at" never match.
        if (orderedAt == null) {
            return false;
        }

        // isBefore and isAfter are strict, so an order placed exactly at either bound passes.
        if (orderTimeFrom != null && orderedAt.isBefore(orderTimeFrom)) {
            return false;
        }

        if (orderTimeTo != null && orderedAt.isAfter(orderTimeTo)) {
            return false;
        }

        // Builds the excluded set as every billing status minus the allowed ones. An order whose
        // billing status is null is therefore not excluded. If the allowed set is empty, every
        // known status is excluded.
        EnumSet<BillingStatus> excludedBillingStatuses = EnumSet.allOf(BillingStatus.class);
        excludedBillingStatuses.removeAll(billingStatuses);
        if (excludedBillingStatuses.contains(billingStatus)) {
            return false;
        }

        // Same rule for shipping status: with allowed set {A}, any order whose shipping status is
        // a different known constant is rejected, while a null or unknown status passes.
        EnumSet<ShippingStatus> excludedShippingStatuses = EnumSet.allOf(ShippingStatus.class);
        excludedShippingStatuses.removeAll(shippingStatuses);
        if (excludedShippingStatuses.contains(shippingStatus)) {
            return false;
        }

        return true;
    }

    @Nullable
    private DateTime getOrderedAt(JSONObject order) {
        String orderedAt = order.optString("ordered_at", "");
        // A missing key gives "", which DBString treats as empty. A non-empty value is parsed by
        // Joda as an ISO date-time.
        return DBString.of(orderedAt).isNotEmpty() ? new DateTime(orderedAt) : null;
    }

    @Nullable
    private BillingStatus getOrderBillingStatus(@NotNull JSONObject order) {

        try {
            String billingStatusCode = order.getJSONObject("billing").getString("status");
            if (billingStatusCode == null) {
                return null;
            }

            // Upper-cases the code so it matches the enum constant names. An unknown code throws
            // IllegalArgumentException, which yields null.
            return BillingStatus.valueOf(billingStatusCode.toUpperCase());
        } catch (JSONException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private ShippingStatus getOrderShippingStatus(@NotNull JSONObject order) {
        try {
            String statusCode = order.getJSONObject("shipping").getString("status");
            if (statusCode == null) {
                return null;
            }

            // Uses the same conversion as the billing status.
            return ShippingStatus.valueOf(statusCode.toUpperCase());
        } catch (JSONException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isCancelAllowed() {
        return true;
    }
}
