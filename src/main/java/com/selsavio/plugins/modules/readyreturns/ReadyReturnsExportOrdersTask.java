/*
 * Exports orders as TrueXML and posts them to a ReadyReturns store in pages of PAGE_SIZE orders,
 * updating the last-update timestamp of each order the server accepts. For each request, the
 * orders are written to a temporary file by an exporter reached through reflection, and the file
 * contents are kept in memory. Those contents are then posted with the hashed license key. A
 * failed reply with status 413 resends the page one order at a time. Other failures parse the
 * server message for duplicate order ids, mark those ids as exported and resend the rest of the
 * page once. The fields createdTrueXmlContents, serverMessage, retryUpdate and ordersToRetryUpdate
 * carry state between these steps.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.importing.UpdateOrdersMessagesTemplate;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.orders.SearchDescription;
import com.selsavio.orders.SearchSet;
import com.selsavio.plugins.PluginManager;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadyReturnsExportOrdersTask extends UpdateOrdersTask {
    private static Logger trace = Logger.getLogger("trace");
    private static Logger log = Logger.getLogger(ReadyReturnsExportOrdersTask.class);

    /**
     * Holds the TrueXML of the current request. createTrueXmlInTemporaryFile writes it, and the
     * upload and its debug logging read it, so an export must run before each upload.
     */
    private String createdTrueXmlContents;
    private final String storeUrl;
    private final String licenseKey;
    /**
     * Message of the most recent reply; duplicate detection parses this field rather than the
     * response, so it must be set before handleDuplicateOrders runs.
     */
    private String serverMessage;
    private final Boolean overwrite;
    /**
     * Set by handleDuplicateOrders when a page should be resent without its duplicates; updatePage
     * reads it after the page upload, and reset clears it before the next page.
     */
    private boolean retryUpdate = false;
    private long[] ordersToRetryUpdate;
    
    /**
     * Orders per upload request; 12 orders give three requests of 5, 5 and 2.
     */
    public static final int PAGE_SIZE = 5;

    public ReadyReturnsExportOrdersTask(UpdateOrdersTask.Input input, String storeUrl, String licenseKey, Boolean overwrite) {
        super(input);
        this.storeUrl = storeUrl;
        this.licenseKey = licenseKey;
        this.overwrite = overwrite;
    }

    @NotNull
    @Override
    public String getOrdersSource() {
        return ReadyReturnsModule.READYRETURNS;
    }

    @Override
    public String getLastUpdateOrderCustomField() {
        return ReadyReturnsModule.READYRETURNS_LAST_UPDATE;
    }

    @Override
    public UpdateOrdersMessagesTemplate createMessagesTemplate() {
        return createReadyReturnsMessageTemplate();
    }

    private UpdateOrdersMessagesTemplate createReadyReturnsMessageTemplate() {
        final UpdateOrdersMessagesTemplate t = new UpdateOrdersMessagesTemplate();
        t.ordersUpdateMessage = "%s Export";
        t.updatingOrdersMessage = "Exporting orders to %s...";
        t.nothingToUpdateMessage = "Nothing to export";
        t.ordersWereSuccessfullyUpdateMessage = "%d order(s) were successfully exported to %s.";
        return t;
    }

    @Override
    public SearchDescription targetSearch() {
        return new SearchDescription().shipped();
    }

    @Override
    public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
        // The reply message is stored and shown before branching, so that the duplicate handling
        // below can parse it.
        OrdersUploadResponse response = doSendUpdateRequest(orderIds);
        serverMessage = extractMessage(response);
        sendMessageToConsole(serverMessage);
        if (response.isSuccess()) {
            updateOrdersLastUpdateTimestamp(orderIds);
        } else {
            switch (response.getCode()) {
                // A 413 for the whole page resends each order alone; an order that still gets 413
                // is logged and skipped by sendUpdateRequestForOrder.
                case 413:
                    trace.debug("ReadyReturns answered with 413 (request too long) for page upload. " +
                            "Retrying with one order at a time.");
                    handleRequestTooLong(orderIds);
                    break;
                default:
                    // Any other failure, including an unparsable reply, is checked for reported
                    // duplicates; if none are found, nothing is marked and no retry is scheduled.
                    handleDuplicateOrdersIfAnyAndRetry(orderIds);
                    break;
            }
        }
    }

    private void handleDuplicateOrdersIfAnyAndRetry(@NotNull long[] orderIds) {
        handleDuplicateOrders(orderIds, true);
    }

    private void handleRequestTooLong(@NotNull long[] orderIds) throws IOException, NoSuchAlgorithmException {
        // Each call exports and uploads one order, so a page of five becomes five requests, and
        // failures are handled per order without a retry.
        for (long order : orderIds) {
            sendUpdateRequestForOrder(order);
        }
    }

    /**
     * On a single-order upload, a success marks the order as exported, a 413 means that one order
     * cannot be sent and it is only logged; any other failure has duplicates handled without a
     * retry, since there is nothing left to resend.
     */
    void sendUpdateRequestForOrder(long order) throws IOException, NoSuchAlgorithmException {
        trace.debug(String.format("Sending order %d to ReadyReturns.", order));
        final OrdersUploadResponse response = doSendUpdateRequest(new long[]{order});
        // serverMessage is overwritten for each order, so handleDuplicateOrder parses this order's
        // own reply.
        serverMessage = extractMessage(response);
        sendMessageToConsole(serverMessage);

        if (response.isSuccess()) {
            updateOrdersLastUpdateTimestamp(new long[]{order});
        } else if (response.getCode() == 413) {
            log.error(String.format("Order %d is too large to upload to ReadyReturns.", order));
        } else {
            handleDuplicateOrder(order);
        }
    }

    @NotNull
    private OrdersUploadResponse doSendUpdateRequest(@NotNull long[] orderIds) throws IOException, NoSuchAlgorithmException {
        // The export fills createdTrueXmlContents, which uploadOrdersFile then sends, so the two
        // steps must run in this order.
        exportOrdersToTempFile(orderIds);
        return uploadOrdersFile();
    }

    private void handleDuplicateOrder(long order) {
        handleDuplicateOrders(new long[]{order}, false);
    }

    private void exportOrdersToTempFile(@NotNull long[] orderIds) throws IOException {
        setWorkTask("Exporting orders to ReadyReturns...");
        totalWork = -1; //indefinite
        createTrueXmlInTemporaryFile(orderIds);
    }

    @NotNull
    private OrdersUploadResponse uploadOrdersFile() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        setWorkTask("Uploading orders to ReadyReturns...");
        return uploadToReadyReturns();
    }

    private void sendMessageToConsole(@NotNull String message) {
        MessageConsole.addLineToHeader("Export Warnings", "ReadyReturns Export", message);
    }

    @NotNull
    private String extractMessage(@NotNull OrdersUploadResponse response) {
        // Only successful replies get a prefix; failure messages stay unchanged, and the
        // whole-string match in detectDuplicateOrders relies on that.
        return response.isSuccess() ?
                "ReadyReturns message: " + response.getMessage() :
                response.getMessage();
    }

    @Override
    protected void findAndUpdateOrders() throws Exception {
        final long[] ordersToUpdate = findOrdersToUpdate();
        final long totalPages = computePages(ordersToUpdate.length);
        trace.info(String.format("A total of %d orders to be sent to ReadyReturns as %d pages.", ordersToUpdate.length, totalPages));

        updateOrders(ordersToUpdate, totalPages);
    }

    private long computePages(int totalOrders) {
        // Float division rounded up: 12 orders give ceil(2.4) = 3 pages, and 0 orders give 0
        // pages, so no request is sent.
        return (long) Math.ceil(totalOrders / (float) PAGE_SIZE);
    }

    private void updateOrders(@NotNull long[] orders, long pages) throws Exception {
        for (int i = 0; i < pages; i++) {
            // Retry state from the previous page is cleared first, so a retry scheduled for one
            // page never resends another page's orders.
            reset();
            updatePage(orders, i);
        }
    }

    private void updatePage(@NotNull long[] orders, int page) throws Exception {
        final int start = page * PAGE_SIZE;
        // The last page may be short: with 12 orders, page 2 runs from start 10 to end min(12, 15)
        // = 12.
        final int end = Math.min(orders.length, start + PAGE_SIZE);
        // sub-array end index is exclusive
        trace.debug(String.format("Sending page %d (orders %d-%d) to ReadyReturns.", page, start, end - 1));
        updateOrders(ArrayUtils.subarray(orders, start, end));
        // At most one retry runs per page; if the retry again reports duplicates, the flag is set
        // anew and reset clears it at the next page.
        if (retryUpdate) {
            updateOrders(ordersToRetryUpdate);
        }
    }

    void reset() {
        retryUpdate = false;
        ordersToRetryUpdate = null;
    }

    /**
     * Builds a parenthesised list of n placeholders for an SQL IN clause, e.g. n = 3 gives
     * "(?,?,?)"; n below 1 is rejected.
     */
    public static String sqlValues(int n) {
        if (n < 1) {
            throw new IllegalArgumentException("n must be > 0");
        }

        StringBuffer s = new StringBuffer();
        s.append("(?");
        for (int i = 0; i < n - 1; i++) {
            s.append(",?");
        }
        s.append(")");
        return s.toString();
    }

    private void handleDuplicateOrders(@NotNull long[] ordersToUpdate, boolean retry) {
        // A reply in the older format carries no parsable id list, so only a warning is shown and
        // nothing is marked or retried.
        if (detectDuplicateOrdersOldVersion()) {
            MessageConsole.addLineToHeader("Export Warnings", "ReadyReturns Export",
                    "ReadyShipper requires more recent version of ReadyReturns installed " +
                            "on the server to correctly process duplicate orders. It's recommend " +
                            "to update your ReadyReturns version.");
            return;
        }
        final String[] duplicateOrdersReported = detectDuplicateOrders(serverMessage);
        // With no ids in the message the method does nothing, leaving retryUpdate as reset set it.
        if (duplicateOrdersReported.length > 0) {
            setWorkTask("Marking duplicated orders as exported...");
            final long[] duplicatedOrderIds = getDuplicateOrderIds(duplicateOrdersReported);
            if (retry) {
                // The retry list is the sent orders minus the duplicate ids found locally; e.g.
                // sending 1 to 5 with 2 and 4 found leaves 1, 3 and 5 to resend.
                final ArrayList<Long> foundOrdersToUpdateMinusDuplicated = new ArrayList<>(CoreUtil.toLong(ordersToUpdate));
                foundOrdersToUpdateMinusDuplicated.removeAll(CoreUtil.toLong(duplicatedOrderIds));
                ordersToRetryUpdate = CoreUtil.toLong(foundOrdersToUpdateMinusDuplicated);
            }
            updateOrdersLastUpdateTimestamp(duplicatedOrderIds);
            MessageConsole.addLineToHeader("Export Warnings", "ReadyReturns Export",
                    String.format("%d duplicated order(s) marked as exported.", duplicatedOrderIds.length));
            // The flag only turns on when retry is true; single-order calls pass false, so they
            // never schedule a resend.
            retryUpdate = retry;
        }
    }

    @NotNull
    protected long[] getDuplicateOrderIds(@NotNull String[] duplicateOrdersReported) {
        final SearchSet ss = OrderBuffer.SEARCH_SET_ALL_ORDERS.copy();
        ss.addHorizontalAndSet("id in " + sqlValues(duplicateOrdersReported.length), duplicateOrdersReported);
        trace.info("Selecting duplicated orders: " + Arrays.toString(duplicateOrdersReported));
        return ob.getOrderIds(ss);
    }

    /**
     * The two formats are told apart because the newer text has " with ids" before the colon, so
     * it never starts with "Found duplicate order(s):".
     */
    private boolean detectDuplicateOrdersOldVersion() {
        // Old version message: 'Found duplicate order(s): {orderid}'
        return serverMessage.startsWith("Found duplicate order(s):");
    }

    @NotNull
    public static String[] detectDuplicateOrders(String message) {
        // New version message: 'Found duplicate order(s) with ids: {orderid1}, {orderid2}, ... Could not complete import.'
        final Pattern p = Pattern.compile("Found duplicate order\\(s\\) with ids: (.*)\\. Could not complete import.");
        // matches requires the whole message to fit, so any extra leading or trailing text yields
        // an empty array. Example: "Found duplicate order(s) with ids: 12, 15. Could not complete
        // import." gives {"12", "15"}; ids must be separated by a comma plus whitespace.
        final Matcher m = p.matcher(message);
        if (m.matches()) {
            final String duplicatedOrdersList = m.group(1);
            return duplicatedOrdersList.split(",\\s+");
        }
        return new String[0];
    }

    @NotNull
    protected OrdersUploadResponse uploadToReadyReturns() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        int responseCode = 0;
        final String url = storeUrl + "/api.php/orders";
        final String key = getApiKey();
        String responseString;
        try {
            // A form post carrying the hashed key, the in-memory TrueXML, the method "put" and the
            // overwrite flag as text.
            final HttpResponse<String> httpResponse = Unirest.post(url).field("key", key).field("xml",
                    createdTrueXmlContents).field("method", "put").field("overwrite", overwrite.toString()).asString();
            responseString = httpResponse.getBody();
            responseCode = httpResponse.getStatus();
        } catch (Exception e) {
            trace.error("Failed to export orders to ReadyReturns", e);
            debugRequestParams(url, key, responseCode);
            return new OrdersUploadResponse(e.getMessage(), false, responseCode);
        }

        debugRequestParams(url, key, responseCode);

        // Codes 1 to 399 log at DEBUG; 0 (no reply) and 400 or above log at ERROR.
        final Priority level = responseCode != 0 && responseCode < 400 ? Priority.DEBUG : Priority.ERROR;
        trace.log(level, "Response: " + responseString);
        trace.log(level, String.format("Response code : %d", responseCode));

        // A blank body counts as a failure regardless of the status code.
        if (responseString == null || responseString.trim().equals("")) {
            return new OrdersUploadResponse("ReadyReturns sent an empty response", false, responseCode);
        } else {
            try {
                return new OrdersUploadResponse(new JSONObject(responseString), responseCode);
            } catch (JSONException e) {
                return new OrdersUploadResponse(responseString, false, responseCode);
            }
        }
    }

    private void debugRequestParams(@NotNull final String url, @NotNull final String key, int code) {
        final Priority level = code != 0 && code < 400 ? Priority.DEBUG : Priority.ERROR;
        trace.log(level,String.format("Request url : %s", url));
        // the API key is a secret and is not written to the log
        trace.log(level,String.format("key : %s", key.isEmpty() ? "" : "****"));
        // The XML is shortened to at most 8192 characters, keeping both ends.
        trace.log(level,String.format("xml : %s", StringUtils.abbreviateMiddle(createdTrueXmlContents, "...", 8192)));
        trace.log(level,String.format("overwrite : %s", overwrite.toString()));

    }

    /**
     * Exports the orders as TrueXML to a temporary file and keeps its contents in memory.
     */
    protected void createTrueXmlInTemporaryFile(long[] ids) throws IOException {
        File tf = File.createTempFile("orders-for-readyreturns", ".xml");

        BackgroundTask t = createFileExportThread(tf, ids);
        // finish is called on the exporter before the file is read; the contents stay in
        // createdTrueXmlContents after the temporary file is deleted.
        t.start().finish();

        createdTrueXmlContents = new String(CoreUtil.readFileFromDisk(tf.getAbsolutePath()));

        tf.delete();
    }

    public BackgroundTask createFileExportThread(File targetFile, long[] ordersToExport) {
        // The exporter comes from the module registered under this name. It is reached by
        // reflection: getExporter(File, long[]) returns it, and setExportLabels(false) is called
        // on it before it is returned as a BackgroundTask.
        ImportExportModule selsaVioExportModule = PluginManager.getImportExportModule("SelsaVio Import/Export Module V1");

        try {
            Method getExporterMethod = selsaVioExportModule.getClass().getMethod("getExporter", File.class, long[].class);
            Object exporter = getExporterMethod.invoke(selsaVioExportModule, new Object[] {targetFile, ordersToExport});
            Method setExportLabelsMethod = exporter.getClass().getMethod("setExportLabels", new Class[] {boolean.class});
            setExportLabelsMethod.invoke(exporter, false);
            return (BackgroundTask) exporter;
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public String getApiKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The key is normalised before hashing: " ab-cd-12 " becomes "ABCD12". Keys entered with
        // or without dashes, with surrounding spaces or in lowercase therefore give the same
        // value.
        return Sha1.sha1(licenseKey.trim().replaceAll("-", "").toUpperCase());
    }
}
