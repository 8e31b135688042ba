/*
 * Sends updates for shipped orders to ReadyCloud by filling in the UpdateOrdersTask hooks. The
 * target search set is narrowed to shipped, unarchived orders that have a ReadyCloud id.
 * sendUpdateRequests loads the revisions for the given ids and posts them through
 * ReadyCloudUploadOrdersTask. It then records the count on success, or adds a console warning on
 * failure.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.readycloud.ReadyCloudRequestResult;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.importing.UpdateOrdersTask;
import com.selsavio.model.OrderRevision;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.orders.SearchDescription;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReadyCloudUpdateOrdersTask extends UpdateOrdersTask {

    /**
     * Name returned as the custom field that holds this source's last update marker.
     */
    private final static String READYCLOUD_LAST_UPDATE = "READYCLOUD_LAST_UPDATE";

    public ReadyCloudUpdateOrdersTask(Input input) {
        super(input);
    }

    @NotNull
    @Override
    public String getOrdersSource() {
        return "ReadyCloud";
    }

    @NotNull
    @Override
    public String getLastUpdateOrderCustomField() {
        return READYCLOUD_LAST_UPDATE;
    }

    @Override
    public void sendUpdateRequests(@NotNull long[] orderIds) throws Exception {
        List<OrderRevision> revs = OrderRevisionPeer.getInstance().getOrdersRevisions(CoreUtil.toLong(orderIds), "");
        ReadyCloudRequestResult result = doPost(revs);
        // On failure the count is left unchanged and the API message is logged under the "Export
        // Warnings" header.
        if (result.isError()) {
            MessageConsole.addLineToHeader("Export Warnings", String.format("Failed to update order(s) to %s.", getOrdersName()), result.getMessage());
        } else {
            // The count is the number of ids passed in, not a per-order confirmation.
            updateOrdersCount = orderIds.length;
        }
    }

    @NotNull
    @Override
    public SearchDescription targetSearch() {
        return new SearchDescription();
    }

    @NotNull
    @Override
    protected SearchSet shippedTargetOrdersSearchSet() {
        return preprocessed(targetSearch())
                .shipped()
                .unarchived()
                .withReadyCloudId()
                .buildSearchSet();
    }

    @NotNull
    protected ReadyCloudRequestResult doPost(@NotNull List<OrderRevision> revs) throws Exception {
        ReadyCloudUploadOrdersTask uploadTask = new ReadyCloudUploadOrdersTask(revs);
        // The upload runs synchronously on the caller's thread, and any exception it throws passes
        // straight out of sendUpdateRequests.
        return uploadTask.call();
    }

    protected int getUpdateOrdersCount() {
        return updateOrdersCount;
    }

    @NotNull
    @Override
    protected long[] getSelectedOrders() {
        return super.getSelectedOrders();
    }
}
