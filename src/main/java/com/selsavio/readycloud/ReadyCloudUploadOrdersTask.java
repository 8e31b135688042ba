/*
 * Uploads a list of order revisions to ReadyCloud in pages of PAGE_SIZE orders and reports one
 * ReadyCloudRequestResult. call() works out the page count, uploadPages() sends each slice through
 * uploadOrders(), and an entity-too-large result makes it resend that page's orders one at a time.
 * On a 201 reply, updateReadyCloudId() stores the returned ReadyCloud ids and bumps the sync count
 * in orders_rev, and getReadyCloudUploadResult() turns the reply's counts into a result. The
 * ReadyCloudAPI singleton's payment-required flag and remaining-order count are updated along the
 * way, and a cancel is checked before each request and before each order update.
 */
package com.selsavio.readycloud;

import com.google.common.base.Preconditions;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.readycloud.ReadyCloudApiClient;
import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.model.OrderRevision;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a Task whose result reports how the whole upload went.
 */
public class ReadyCloudUploadOrdersTask extends Task<ReadyCloudRequestResult>{
    private static Logger trace = Logger.getLogger("trace");

    private static Logger log = Logger.getLogger(ReadyCloudUploadOrdersTask.class);

    /**
     * Set once in the constructor; pages are taken as subList views of it by index, so its order
     * decides which orders share a request.
     */
    private final List<OrderRevision> orderRevisionsToUpdate;

    /**
     * Orders per request, e.g. 12 revisions go out as pages of 5, 5 and 2.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * Matched exactly against a per-order error message, whereas PAYMENT_LIMIT_PLAN below only
     * needs to appear somewhere in the message.
     */
    private static final String LIMIT_REACHED_ORDER_ERROR = "Account storage limit reached.";

    private static final String PAYMENT_LIMIT_PLAN = "You exceeded your payment plan limit";

    /**
     * A null list fails here with a NullPointerException from checkNotNull rather than later in
     * call().
     */
    public ReadyCloudUploadOrdersTask(List<OrderRevision> ordersToUpdate){
        orderRevisionsToUpdate = Preconditions.checkNotNull(ordersToUpdate);
    }

    @Override
    @NotNull
    public ReadyCloudRequestResult call() throws Exception {
        // An empty list sends no request and returns NO_RESULT.
        if(orderRevisionsToUpdate.size() == 0){
            trace.info("No orders were found to update to ReadyCloud");
            return ReadyCloudRequestResult.NO_RESULT;
        }
        // Float division then ceiling rounds a partial page up, e.g. 11 orders give 11 / 5.0 =
        // 2.2, so 3 pages.
        long totalPages = (long)Math.ceil(orderRevisionsToUpdate.size() / (float)PAGE_SIZE);
        trace.info(String.format("A total of %d orders to be sent to RC as %d pages", orderRevisionsToUpdate.size(), totalPages));
        return uploadPages(totalPages);
    }

    @NotNull
    private ReadyCloudRequestResult uploadPages(long totalPages){
        for(int i = 0; i < totalPages; i++){
            int start = i * PAGE_SIZE;
            // The last page is clamped to the list size, e.g. page 2 of 11 orders has start 10 and
            // end min(11, 15) = 11.
            int end = Math.min(orderRevisionsToUpdate.size(), start + PAGE_SIZE);
            trace.debug(String.format("Sending page %d (orders %d-%d)", i, start, end));
            ReadyCloudRequestResult uploadResult = uploadOrders(orderRevisionsToUpdate.subList(start, end));
            // Any error other than entity-too-large stops the remaining pages and is returned as
            // is.
            if(uploadResult.isError() && uploadResult != ReadyCloudRequestResult.ORDERS_UPLOAD_ENTITY_TOO_LARGE){
                return uploadResult;
            }
            //retry order one by one if an entity too large error is encountered
            if(uploadResult == ReadyCloudRequestResult.ORDERS_UPLOAD_ENTITY_TOO_LARGE){
                trace.debug("Failed to upload because of 413. Retrying one by one...");
                // Each order of the failed page is resent alone; an order still too large is
                // logged and skipped, while any other error ends the whole upload.
                for (int j = start; j < end; j++){
                    OrderRevision rev = orderRevisionsToUpdate.get(j);
                    trace.debug(String.format("Retrying order %d, %d", rev.getTrueId().longValue(0), 0));
                    uploadResult = uploadOrders(orderRevisionsToUpdate.subList(j,j+1));
                    if(uploadResult.isError() && uploadResult != ReadyCloudRequestResult.ORDERS_UPLOAD_ENTITY_TOO_LARGE){
                        return uploadResult;
                    }
                    if(uploadResult == ReadyCloudRequestResult.ORDERS_UPLOAD_ENTITY_TOO_LARGE){
                        log.error(String.format("Order %d is too large to upload.", rev.getTrueId().longValue(0)));
                    }
                }
            }
        }

        // Reached when no page returned a stopping error, so orders skipped as too large, or a
        // page's non-error result, still end as OK.
        return ReadyCloudRequestResult.ORDERS_UPLOAD_OK;
    }

    /**
     * Upload orders to ReadyCloud.
     * @param revisions a portion of the orders to upload
     * @return an instance of {@link com.selsavio.cordage.readycloud.ReadyCloudRequestResult} with details about the upload or an error.
     */
    @Nullable
    private ReadyCloudRequestResult uploadOrders(@NotNull List<OrderRevision> revisions){
        // Every exception is caught below, so callers always get a result object instead of a
        // throw.
        try {
            // Checked before each request, so a cancel takes effect between pages or single-order
            // retries.
            if(isCancelling()) {
                acknowledgeCancel();
                return ReadyCloudRequestResult.ORDERS_UPLOAD_CANCELED;
            }

            long[] ids = new long[revisions.size()];
            for(int i = 0; i < revisions.size(); i++){
                ids[i] = revisions.get(i).getTrueId().asLongForce();
            }

            HttpResponse<JsonNode> jsonResponse = uploadOrders(ids);

            int res = jsonResponse.getStatus();
            // A 402 only raises the payment-required flag, then falls through to the status
            // mapping below.
            if(res==402){
                ReadyCloudAPI.getInstance().setPaymentRequired(true);
            }else if (res == 201){
                trace.info("File upload succeeded. The server responded " + jsonResponse.getBody().toString());
                JSONObject response = jsonResponse.getBody().getObject();
                updateReadyCloudId(revisions, response);
                ReadyCloudAPI.getInstance().setPaymentRequired(false);
                int ordersToUploadCount = ReadyCloudAPI.getInstance().getRemainingToUploadOrdersCount();
                // The remaining count never goes below zero, e.g. 3 remaining and 5 uploaded gives
                // 3 - min(5, 3) = 0.
                ordersToUploadCount -= Math.min(ids.length, ordersToUploadCount);
                ReadyCloudAPI.getInstance().setRemainingToUploadOrdersCount(ordersToUploadCount);
                return getReadyCloudUploadResult(response);
            }else{
                trace.info("Upload failed with error code " + res + " and message " + jsonResponse.getBody().toString());
            }

            // Reached for every status except 201; unrecognised statuses fall back to
            // ORDERS_UPLOAD_UNKNOWN_ERROR.
            return ReadyCloudRequestResult.getByTaskAndHttpStatus("ReadyCloud Orders Upload", res, ReadyCloudRequestResult.ORDERS_UPLOAD_UNKNOWN_ERROR);
        }catch(UnknownHostException uhe){
            log.error("Unable to connect to ReadyCloud host", uhe);
            return ReadyCloudRequestResult.ORDERS_UPLOAD_NO_CONNECTION;
        }catch (Exception e) {
            log.error("Error while uploading orders to ReadyCloud", e);
            return ReadyCloudRequestResult.ORDERS_UPLOAD_UNKNOWN_ERROR;
        }
    }

    /**
     * Maps each reply entry's primary_id to its order_id, then for each uploaded revision writes
     * that id to the locked order and counts a sync.
     */
    private void updateReadyCloudId(@NotNull List<OrderRevision> revisions, @NotNull JSONObject uploadResult)
            throws IOException, JSONException, SQLException {
        if (isCancelling()) {
            acknowledgeCancel();
            return;
        }

        // get a list of the results
        JSONArray array = uploadResult.getJSONArray("order_results");

        // if the array itself is null or empty, bail out
        if ((array == null) || (array.length() == 0))
            return;

        int length = array.length();

        // build a map of order id -> readycloud id to update
        HashMap<String, Long> idReadyCloudMap = new HashMap<String, Long>();

        // Entries without a status, or with any other status such as an error, stay out of the
        // map, so their orders are not marked as synced.
        for (int i = 0; i < length; i++) {
            JSONObject orderBackup = array.getJSONObject(i);

            if(orderBackup.has("status")) {
                String status = orderBackup.getString("status");
                if (status.equals("created") || status.equals("updated") || status.equals("skipped")) {
                    idReadyCloudMap.put(orderBackup.getString("primary_id"), orderBackup.getLong("order_id"));
                }
            }
        }
        // When nothing succeeded, no database connection is opened.
        if(idReadyCloudMap.size() == 0){
            return;
        }

        Connection connection = null;
        PreparedStatement psRev = null;
        OrderBuffer buffer = OrderBuffer.getInstance();
        try {
            for(OrderRevision orderRevision : revisions) {
                long orderId = orderRevision.getTrueId().longValue(0);
                if (isCancelling()) {
                    acknowledgeCancel();
                    return;
                }
                // Held outside the try so the finally below releases the lock on every path,
                // including the continue statements.
                Order o = null;
                try {
                    o = buffer.getAndLockOrderByPk(orderId);

                    if (o == null)
                        continue;

                    // set readycloud_id
                    Long readyCloudId = idReadyCloudMap.get(o.getId());
                    if(readyCloudId == null){
                        trace.error("Could not find a readycloud id for id "+o.getId());
                        continue;
                    }
                    // The changed status is cleared only for orders the reply confirmed.
                    clearOrderChangedStatus(orderRevision);
                    if(o.getReadyCloudId().longValue(0) != readyCloudId.longValue()) {
                        o.setReadyCloudId(DBLong.of(readyCloudId.longValue()));
                    }

                    // The statement is prepared on the first confirmed order and reused for the
                    // rest of the loop.
                    if (psRev == null) {
                        Database db = Database.getInstance();

                        connection = db.getConnection();

                        psRev = connection.prepareStatement("UPDATE orders_rev SET sync=sync+1 WHERE trueid=?");
                    }

                    // increment the sync count for the order revisions
                    psRev.setLong(1, orderId);
                    psRev.executeUpdate();
                    // Committed after each order, so increments already made stay even if a later
                    // order fails or a cancel arrives.
                    psRev.getConnection().commit();
                } finally {
                    buffer.releaseOrderLock(o);
                }
            }
        } finally {
            // Runs even when the loop returns early on cancel or throws.
            Database.safeClose(psRev, connection);
        }

    }

    /**
     * Clears the changed status of a modified order
     * @param revision The modified order
     */
    private void clearOrderChangedStatus(@NotNull OrderRevision revision) throws SQLException {
        // Wrapped in a one-element list because the peer clears revisions in bulk.
        List<OrderRevision> revisionsToClear = new ArrayList<OrderRevision>();
        revisionsToClear.add(revision);

        OrderRevisionPeer.getInstance().clearChangedStatus(revisionsToClear);
    }

    /**
     * Based on the response from ReadyCloud, return a useful result
     * @param result the response from ReadyCloud
     * @return the request result
     */
    @NotNull
    private ReadyCloudRequestResult getReadyCloudUploadResult(@NotNull JSONObject result) throws JSONException {
        JSONObject counts = result.getJSONObject("counts");
        int errors = counts.getInt("error");
        int skipped = counts.getInt("skipped");
        int created = counts.getInt("created");
        int updated = counts.getInt("updated");
        int totalFailed = errors;
        // Skipped orders count as successes, matching how updateReadyCloudId treats them.
        int totalSucceeded = created + updated + skipped;

        // Starts as partly uploaded with storage limit; the checks below replace it when the
        // counts or messages call for another result.
        ReadyCloudRequestResult uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_PARTLY_UPLOADED_STORAGE_LIMIT;
        if(totalFailed > 0){
            // Process the order_results if we have failures
            JSONArray ordersResultList = result.getJSONArray("order_results");
            for(int i = 0; i < ordersResultList.length(); i++){
                JSONObject orderResult = ordersResultList.getJSONObject(i);
                // Only error entries carrying a message change the result; without any, a failed
                // upload keeps the storage-limit result.
                if(orderResult.has("message")){
                    String status = orderResult.getString("status");
                    if(status.equals("error")){
                        String message = orderResult.getString("message");
                        String orderId = orderResult.getString("primary_id");
                        // A storage-limit message wins and stops the scan, even after other errors
                        // were already reported to the console.
                        if(message.equals(LIMIT_REACHED_ORDER_ERROR)
                                || message.contains(PAYMENT_LIMIT_PLAN)){
                            uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_PARTLY_UPLOADED_STORAGE_LIMIT;
                            break;
                        }
                        uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_NOT_UPLOADED_OTHER_ERROR;
                        MessageConsole.addLineToHeader("ReadyCloud",
                                "ReadyCloud Backup",
                                String.format("Order %s backup error : %s",orderId, message));
                    }
                }
            }
        }

        // e.g. error 2 and created, updated, skipped all 0 with a storage-limit message gives
        // NOT_UPLOADED_STORAGE_LIMIT; error 0 and created 3 gives OK; all counts 0 gives
        // NOT_UPLOADED_OTHER_ERROR.
        if(uploadResult == ReadyCloudRequestResult.ORDERS_UPLOAD_PARTLY_UPLOADED_STORAGE_LIMIT && totalFailed > 0 && totalSucceeded == 0){
            uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_NOT_UPLOADED_STORAGE_LIMIT;
        }else if (totalFailed == 0 && totalSucceeded > 0){
            uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_OK;
        }else if (totalFailed == 0 && totalSucceeded == 0){
            uploadResult = ReadyCloudRequestResult.ORDERS_UPLOAD_NOT_UPLOADED_OTHER_ERROR;
        }

        // The server's description, when present and not null, becomes the result's message.
        if(result.has("description") && !result.isNull("description")){
            uploadResult.setMessage(result.getString("description"));
        }
        return uploadResult;
    }

    /**
     * Cancellation is honoured through the isCancelling() checks in uploadOrders and
     * updateReadyCloudId.
     */
    public boolean isCancelAllowed() {
        return true;
    }

    @NotNull
    protected HttpClient makeHttpClient() {
        return new HttpClient();
    }

    @NotNull
    protected PostMethod makePostMethod() {
        return ReadyCloudAPI.getPostMethod(ReadyCloudApiClient.getBackupURL(ReadyCloudAPI.getInstance().getBearerToken()));
    }

    @NotNull
    protected GetMethod makeGetMethod(String url) {
        return ReadyCloudAPI.getGetMethod(url);
    }

    protected String getResponse(@NotNull HttpMethod method) throws IOException {
        return ReadyCloudAPI.getResponseBody(method);
    }

    /**
     * Sends the given true ids with the current bearer token and the shared order buffer;
     * protected so a subclass can replace the network call.
     */
    @NotNull
    protected HttpResponse<JsonNode> uploadOrders(@NotNull long[] ids) throws Exception {
        return ReadyCloudApiClient.uploadOrders(ids, ReadyCloudAPI.getInstance().getBearerToken(), OrderBufferProvider.getInstance().getOrderBuffer());
    }

}
