/*
 * Sends hand-built XML requests by POST to a store-specific Yahoo order web service URL. It covers
 * paged order-list queries for import, a single-order query that checks credentials, and an update
 * that marks an order shipped with its tracking numbers. fetchOrders drives paging: it builds a
 * new YahooXmlParser for each response page and gathers that parser's orders. The startingOrderId
 * field is shared state, because fetchOrders advances it while paging and retrying, and later
 * calls such as isFetchSuccessful send the advanced value.
 */
package com.selsavio.plugins.modules.yahoows.ws;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.HttpRequest;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.modules.yahoows.YahooAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class YahooOrdersService {

    /**
     * Returned by isFetchSuccessful when the probe response contains a resource list; otherwise
     * that method returns an error message.
     */
    public static final String SUCCESSFUL = "Successful";
    public static final String FAILED = "Failed";

    private static final String STORE_ID_PLACEHOLDER = "<storeId>";

    // The system property yahoo.orders.url names another address (which may hold the placeholder too).
    public final String ORDERS_API_PATH = System.getProperty("yahoo.orders.url", "https://" + STORE_ID_PLACEHOLDER + ".order.store.yahooapis.com/V1/order");

    private static Logger log = Logger.getLogger(YahooOrdersService.class);
    private static Logger trace = Logger.getLogger("trace");

    private YahooXmlParser yahooXmlParser;
    private String storeId;
    private String partnerToken;
    /**
     * Held as a decimal string and parsed with Integer.parseInt each time it is advanced, so a
     * non-numeric value makes fetchOrders log the exception and return an empty list.
     */
    private String startingOrderId;
    /**
     * Comma-separated status names passed unchanged to each YahooXmlParser, which turns them into
     * status IDs.
     */
    private String readyToShipOrderStatuses;

    public YahooOrdersService(String storeId, String partnerToken, String startingOrderId, String readyToShipOrderStatuses) {
        this.startingOrderId = startingOrderId;
        this.storeId = storeId;
        this.partnerToken = partnerToken;
        this.readyToShipOrderStatuses = readyToShipOrderStatuses;

    }

    public YahooOrdersService(@NotNull YahooAccount yahooAccount) {
        this(yahooAccount.getStoreId(), yahooAccount.getPartnerToken(),
             yahooAccount.getStartingOrderId(), yahooAccount.getReadyToShipOrderStatuses());
    }

    /**
     * Null until fetchOrders has parsed a page; afterwards it is the parser of the last page
     * fetched, so its errors describe only that page.
     */
    public YahooXmlParser getYahooXmlParser() {
        return yahooXmlParser;
    }

    /**
     * A configured URL without the placeholder is returned unchanged.
     */
    public String getOrdersAPIUrl() {
        return ORDERS_API_PATH.replace(STORE_ID_PLACEHOLDER, storeId);
    }

    /**
     * Requests orders 100 at a time from startingOrderId and keeps paging while a page held at
     * least 100 Order elements and no Error elements. Any exception, including a parse failure, is
     * logged and yields an empty list, dropping orders already gathered from earlier pages.
     */
    @NotNull
    public List<Order> fetchOrders(@NotNull DateTime since) {
        try {

            ArrayList<Order> orders = new ArrayList<>();
            HttpRequest ordersRequest = new HttpRequest();
            String requestUrl = getOrdersAPIUrl();

            boolean hasNext;
            do {
                trace.debug("Going to Request Order Import at Yahoo!:" + requestUrl);
                String response;
                int retries = 0;
                boolean shouldRetry;
                do {
                    trace.debug("Starting Order ID:" + startingOrderId);
                    response = ordersRequest.sendDataRequest("POST", requestUrl,
                            getOrderListRequestXML(startingOrderId),
                            "application/x-www-form-urlencoded", true);
                    trace.debug("Import Order Response returned:" + response);
                    // error 20021: skip ahead one order id and try again, at most 500 times
                    shouldRetry = response.indexOf("<Code>20021</Code>") != -1 && retries++ < 500;
                    if (shouldRetry) {
                        // For example, a start of 1000 answered with 20021 twice is re-sent as
                        // 1001, then 1002; after 500 retries the last 20021 response falls through
                        // to parsing.
                        this.startingOrderId = String.valueOf(Integer.parseInt(this.startingOrderId) + 1);
                    }
                } while (shouldRetry);

                // The since cut-off is set before parseFile because the parser filters orders as
                // it reads them.
                yahooXmlParser = new YahooXmlParser(readyToShipOrderStatuses);
                yahooXmlParser.setValidOrderDuration(since);
                yahooXmlParser.parseFile(response);

                ArrayList<Order> newOrders = yahooXmlParser.getOrdersList();
                orders.addAll(newOrders);
                trace.info("New Orders downloaded size:" + newOrders.size());
                // totalParsed counts every Order element, including ones filtered out, so a full
                // page of 100 triggers another request even if none were kept.
                hasNext = yahooXmlParser.totalParsed >= 100 && yahooXmlParser.getErrors().size() == 0;

                // The start advances by the page size after every page, including the last one
                // (1000 becomes 1100), and that value stays in the field for later calls.
                this.startingOrderId = String.valueOf(Integer.parseInt(this.startingOrderId) + 100);
            } while (hasNext);

            return orders;

        } catch (Exception e) {
            log.error(e, e);
            return new ArrayList<>();
        }

    }

    /**
     * Probes the credentials by querying the single order numbered startingOrderId. Returns
     * SUCCESSFUL when the response holds a ResponseResourceList, otherwise the first Message text
     * (null if there is none), or the exception message if the request fails.
     */
    public String isFetchSuccessful() {
        try {

            HttpRequest ordersRequest = new HttpRequest();
            String response = ordersRequest.sendDataRequest("POST", getOrdersAPIUrl(), getOrderRequestXML(startingOrderId),
                    "application/x-www-form-urlencoded", true);

            if (response.indexOf("<ResponseResourceList") > -1) {
                trace.debug("Validating Settings Screen credentials API response" + response);
                return SUCCESSFUL;
            }

            return StringUtils.substringBetween(response, "<Message>", "</Message>");

        } catch(Exception ex) {
            log.error(ex, ex);
            return ex.getMessage();
        }

    }

    public boolean fulfillOrder(Order order) {
        trace.debug("Going to update " + order);
        HttpRequest updateOrdersRequest = new HttpRequest();
        // Built outside the try, so exceptions raised while reading the order's tracking numbers
        // or provider propagate instead of returning false.
        String data = getFulfillmentData(order);
        // The partner token is masked before the request body is traced.
        trace.debug("Update Orders Request:" + StringUtils.replace(data, partnerToken, "***"));
        try {
            String response = updateOrdersRequest.sendDataRequest("POST", getOrdersAPIUrl(), data,
                    "application/x-www-form-urlencoded", true);
            // Only an All OK processing status returns true; any other reply or an IOException
            // gives false.
            if (response.indexOf("<ProcessingStatus>All OK</ProcessingStatus>") > -1) {
                return true;
            } else{
                return false;
            }
        } catch (IOException e) {
            log.error(e, e);
            return false;
        }
    }

    /**
     * Count 100 must match the +100 step and the >= 100 test in fetchOrders, or pages would
     * overlap or be skipped.
     */
    private String getOrderListRequestXML(String startingOrderId) {

        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<ystorewsRequest>\n" +
                "   <StoreID>" + storeId + "</StoreID>\n" +
                "   <SecurityHeader>" +
                "      <PartnerStoreContractToken>" + partnerToken + "</PartnerStoreContractToken>\n" +
                "   </SecurityHeader>\n" +
                "   <Version>1.0</Version>\n" +
                "   <Verb> get </Verb>\n" +
                "   <ResourceList>\n" +
                "      <OrderListQuery>\n" +
                "         <Filter>\n" +
                "            <Include>all</Include>\n" +
                "         </Filter>\n" +
                "         <QueryParams>\n" +
                "            <CountedRange>\n" +
                "               <Start>" + startingOrderId + "</Start>\n" +
                "               <Count>100</Count>\n" +
                "            </CountedRange>\n" +
                "         </QueryParams>\n" +
                "      </OrderListQuery>\n" +
                "   </ResourceList>\n" +
                "</ystorewsRequest>\n";

    }

    /**
     * Same envelope as the list query, but filtered by a single OrderID instead of a counted
     * range.
     */
    private String getOrderRequestXML(String startingOrderId) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<ystorewsRequest>\n" +
                "   <StoreID>" + storeId + "</StoreID>\n" +
                "   <SecurityHeader>" +
                "      <PartnerStoreContractToken>" + partnerToken + "</PartnerStoreContractToken>\n" +
                "   </SecurityHeader>\n" +
                "   <Version>1.0</Version>\n" +
                "   <Verb> get </Verb>\n" +
                "   <ResourceList>\n" +
                "      <OrderListQuery>\n" +
                "         <Filter>\n" +
                "            <Include>all</Include>\n" +
                "         </Filter>\n" +
                "         <QueryParams>\n" +
                "               <OrderID>" + startingOrderId + "</OrderID>\n" +
                "         </QueryParams>\n" +
                "      </OrderListQuery>\n" +
                "   </ResourceList>\n" +
                "</ystorewsRequest>\n";
    }

    /**
     * Marks the order shipped; Shipper is the effective ship-via provider's string in lower case.
     */
    private String getFulfillmentData(Order order) {

        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<ystorewsRequest>\n" +
                "   <StoreID>" + storeId + "</StoreID>\n" +
                "   <SecurityHeader>" +
                "      <PartnerStoreContractToken>" + partnerToken + "</PartnerStoreContractToken>\n" +
                "   </SecurityHeader>\n" +
                "   <Version>1.0</Version>\n" +
                "   <Verb>update</Verb>\n" +
                "   <ResourceList>\n" +
                "      <Order>\n" +
                "         <OrderID>" + order.getId() + "</OrderID>\n" +
                "         <CartShipmentInfo>\n" +
                "            <TrackingNumber>" + OrderService.getTrackingNumbers(order) + "</TrackingNumber>\n" +
                "            <Shipper>" + OrderService.getEffectiveShipViaProvider(order).getString().toLowerCase() + "</Shipper>\n" +
                "            <ShipState>shipped</ShipState>\n" +
                "         </CartShipmentInfo>\n" +
                "      </Order>\n" +
                "   </ResourceList>\n" +
                "</ystorewsRequest>\n";
    }
}
