/*
 * Turns shadow orders from a given namespace into normal orders by clearing their namespace and
 * stamping their import time. call walks the ID list and skips orders that are missing or in
 * another namespace. When an order with the same order ID already exists, it either logs a skip or
 * asks the user through bringOverwriteDialog, whose answer persists in doOverwrite and applyToAll
 * across iterations. Converted IDs are collected in importedIds, ReadyCloud-sourced ones also have
 * their changed-revision status cleared, and one notification carrying all converted IDs is posted
 * at the end. Callers set ids, shadowNamespace and optionally askOverwrite before call.
 */
package com.selsavio.importing;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.OrderRevisionPeer;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.SMessageDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Convert imported shadow orders with <code>ids</code> to normal orders
 */
public class ConvertImportedOrdersToNormal extends Task<Object> {
    private final Logger log = Logger.getLogger(ConvertImportedOrdersToNormal.class);
    /* ask whether to overwrite orders that already exist instead of skipping them */
    public boolean askOverwrite = false;

    /* IDs of the order to convert */
    public long[] ids;

    /* namespace of shadow orders */
    public String shadowNamespace;

    /**
     * Apply the last overwrite answer to all the remaining orders
     */
    private boolean applyToAll = false;

    private boolean doOverwrite = false;

    /**
     * IDs of imported orders
     */
    @NotNull
    private ArrayList<Long> importedIds = new ArrayList<Long>();

    public Object call() throws Exception {
        // totalWork counts every ID, but missing or other-namespace orders skip the workDone
        // increment, so progress can end below totalWork.
        totalWork = ids.length;
        workDone = 0;

        ArrayList<Long> importedIdsToClearRev = new ArrayList<Long>();
        for (long id : ids) {
            // Cancelling stops the loop; orders already converted still get revision clearing
            // and notification.
            if (isCancelling()) {
                acknowledgeCancel();
                break;
            }

            OrderBuffer orderBuffer = OrderBuffer.getInstance();
            Order order = orderBuffer.getOrderByPK(id);
            // shadowNamespace must be set before call, because it is dereferenced for each order
            // that exists.
            if (order == null || !shadowNamespace.equals(order.getNamespace())) {
                continue;
            }

            boolean turnShadowOrderToNormal = true;
            // The conflict check uses the order's own ID from getId(), not the primary key passed
            // in from ids.
            if (orderBuffer.orderExistsWithId(order.getId())) {
                if (askOverwrite) {
                    // Once applyToAll is set, no more dialogs appear and doOverwrite repeats the
                    // last answer. For example, "Yes" (index 2) leaves applyToAll false, so the
                    // next conflict asks again, while "No to All" silently skips every later
                    // conflict.
                    if (!applyToAll) {
                        bringOverwriteDialog(order);
                    }

                    if (doOverwrite) {
                        // delete old order
                        orderBuffer.deleteOrderWithId(order.getId());
                    } else {
                        turnShadowOrderToNormal = false;
                    }
                } else {
                    MessageConsole.addLineToHeader("Import Error", "Import orders", order + " skipped because it's already exists");
                    turnShadowOrderToNormal = false;
                }
            }

            if (turnShadowOrderToNormal) {
                // The order is re-fetched under a lock, and the lock is released in finally even
                // if a setter throws; only then is the ID recorded.
                order = orderBuffer.getAndLockOrder(order);
                try {
                    // Clearing the namespace moves the order out of shadowNamespace, so a later
                    // run no longer matches it in the check above.
                    order.setNamespace("");
                    order.setImportTime(DBLong.of(new Date()));
                } finally {
                    orderBuffer.releaseOrderLock(order);
                }
                importedIds.add(id);
                if (order.getSource().toString("").equals("ReadyCloud")) {
                    importedIdsToClearRev.add(id);
                }
            }

            workDone++;
        }

        // Revision clearing runs once, after the loop, for all ReadyCloud IDs; a SQL failure is
        // only logged, and the notification below is still posted.
        if (importedIdsToClearRev.size() > 0) {
            try {
                OrderRevisionPeer.getInstance().clearChangedStatus(importedIdsToClearRev, "");
            } catch (SQLException ex) {
                log.error("Failed to clear imported orders revisions", ex);
            }
        }

        // This is posted even when nothing was converted, in which case it carries an empty array.
        NotificationCenter.defaultCenter().postNotification("NewOrdersInDefaultNamespaceNotification", CoreUtil.toLong(importedIds));
        return null;
    }

    private void bringOverwriteDialog(final Order order) {
        // syncExec blocks the task thread until the user answers, so doOverwrite and applyToAll
        // are set before call reads them.
        SwtThread.syncExec(new Runnable() {
            public void run() {
                SMessageDialog dialog = new SMessageDialog (
                        MainFrame.getShell(),
                        "Import Orders",
                        order + " already exist within ReadyShipper.\nWould you like to overwrite this order?",
                        new String[]{"Yes to All", "No to All", "Yes", "No"},
                        null,
                        8,
                        true);

                int result = dialog.open();

                // Results map to the button array order: 0 Yes to All, 1 No to All, 2 Yes, 3 No.
                // -1 is handled like No to All, and any other value leaves the previous answer in
                // place.
                switch (result) {
                case 0:
                    doOverwrite = true;
                    applyToAll = true;
                    break;
                case 2:
                    doOverwrite = true;
                    applyToAll = false;
                    break;
                case 1:
                case -1:
                    doOverwrite = false;
                    applyToAll = true;
                    break;
                case 3:
                    doOverwrite = false;
                    applyToAll = false;
                    break;
                default:
                    break;
                }
            }
        });
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Importing orders...";
    }

    /**
     * IDs of imported orders
     */
    @NotNull
    public long[] getImportedIds() {
        // Returns the IDs converted so far, so the result is complete only after call has
        // finished.
        return CoreUtil.toLong(importedIds);
    }


}
