/*
 * Fetches a ReadyCloud organization's orders with a filter and passes each response page to the
 * subclass. Chained setters set the order-time bounds, the allowed billing and shipping statuses,
 * and a page limit. call turns the time bounds into query parameters and gets the first page from
 * the API object together with the status sets. It then follows each page's "next" URL until there
 * is none or the limit is reached. Between pages it checks for cancellation. It returns false on
 * cancel or a request or JSON error, and true otherwise.
 */
package com.selsavio.readycloud;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.BillingStatus;
import com.selsavio.cordage.orders.ShippingStatus;
import com.selsavio.util.SUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Given a filter, retrieve orders from ReadyCloud.
 * Process the orders when receiving a new response.
 */
public abstract class ReadyCloudGetOrganizationOrdersTask extends Task<Boolean> {
    private static final Logger log = Logger.getLogger(ReadyCloudGetOrganizationOrdersTask.class);

    @NotNull
    protected final ReadyCloudAPI rc;

    @Nullable
    protected DateTime orderTimeFrom;
    @Nullable
    protected DateTime orderTimeTo;
    /**
     * Empty by default; the set is passed unchanged to the API call and to subclasses.
     */
    @NotNull
    protected Set<BillingStatus> billingStatuses = Collections.emptySet();
    @NotNull
    protected Set<ShippingStatus> shippingStatuses = Collections.emptySet();

    /**
     * Maximum number of response pages to fetch; unlimited by default.
     */
    protected int pagesLimit = Integer.MAX_VALUE;

    public ReadyCloudGetOrganizationOrdersTask(@NotNull ReadyCloudAPI rc) {
        this.rc = rc;
    }

    /**
     * Set the starting date and time of the orders
     */
    public ReadyCloudGetOrganizationOrdersTask setOrderTimeFrom(@Nullable DateTime orderTimeFrom) {
        this.orderTimeFrom = orderTimeFrom;
        return this;
    }

    /**
     * Set the ending date and time of the orders
     */
    public ReadyCloudGetOrganizationOrdersTask setOrderTimeTo(@Nullable DateTime orderTimeTo) {
        this.orderTimeTo = orderTimeTo;
        return this;
    }

    public ReadyCloudGetOrganizationOrdersTask setBillingStatuses(@NotNull Set<BillingStatus> billingStatuses) {
        this.billingStatuses = billingStatuses;
        return this;
    }

    public ReadyCloudGetOrganizationOrdersTask setShippingStatuses(@NotNull Set<ShippingStatus> shippingStatuses) {
        this.shippingStatuses = shippingStatuses;
        return this;
    }

    /**
     * @param pagesLimit Number of pages of responses retrieved from ReadyCloud
     */
    public ReadyCloudGetOrganizationOrdersTask setPagesLimit(int pagesLimit) {
        this.pagesLimit = pagesLimit;
        return this;
    }

    /**
     * Execute the task, by fetching orders from organization and process them in doOrdersPage() method.
     */
    @Override
    public Boolean call() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // A bound is sent only when it is set, formatted with the pattern shown as an inclusive
        // gte/lte filter on ordered_at.
        if (orderTimeFrom != null)
            params.put("ordered_at__gte", SUtility.dateAsString("yyyy-MM-dd'T'HH:mm:ssZ", orderTimeFrom));
        if (orderTimeTo != null)
            params.put("ordered_at__lte", SUtility.dateAsString("yyyy-MM-dd'T'HH:mm:ssZ", orderTimeTo));

        int pages = 0;
        // The first request goes through the API object with the parameters and status sets. Later
        // pages use only the "next" URL.
        JSONObject jsonOrders = rc.getCurrentOrganizationOrders(params, billingStatuses, shippingStatuses);
        doOrdersPage(jsonOrders);
        pages++;

        // Stops when "next" is absent, null, or the page count reaches pagesLimit.
        while (jsonOrders.has("next") && !jsonOrders.isNull("next") && pages < pagesLimit) {
            if (isCancelling()) {
                acknowledgeCancel();
                return false;
            }
            try {
                HttpResponse<JsonNode> response = Unirest.get(jsonOrders.getString("next")).asJson();
                jsonOrders = response.getBody().getObject();
            } catch (UnirestException e) {
                log.error(e, e);
                // On a failed request or a bad "next" value the task returns false, and pages
                // already processed stay processed.
                return false;
            } catch (JSONException e) {
                log.error(e, e);
                return false;
            }
            doOrdersPage(jsonOrders);
            pages++;
        }

        return true;
    }

    /**
     * Process the orders from the given page.
     */
    public abstract void doOrdersPage(@NotNull JSONObject jsonOrders);

    @NotNull
    @Override
    public String getWorkTask() {
        return "Downloading orders...";
    }
}
