/*
 * Keeps the ids of the few most recently shipped orders, fed by OrderDidShipNotification, and
 * exports them through the SelsaVio import/export plugin. Each notification appends an id and
 * trims the oldest, so at most five remain, and readers get a reversed copy, newest first.
 * saveAsFile takes that snapshot, deletes matching old files from the log folder and then runs the
 * exporter through callWithoutFail. Synchronizing on the list is what guards it against
 * notifications arriving while it is being read.
 */
package com.selsavio.shipping;

import com.google.common.base.Preconditions;
import com.google.common.io.PatternFilenameFilter;
import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.importing.ImportExportModule;
import com.selsavio.plugins.PluginManager;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <code>LastShippedOrders</code> is responsible for managing and exporting the Top N previously shipped orders.
 */
public class LastShippedOrders {
    private static final Logger         trace           = Logger.getLogger("trace");
    private static final Logger         log             = Logger.getLogger(LastShippedOrders.class);

    private static final int            ORDERS_TO_KEEP  = 5;

    /**
     * Oldest id at the head and newest at the tail; every access synchronizes on this list.
     */
    private final LinkedList<Long>      lastShippedOrders  = new LinkedList<>();

    public LastShippedOrders() {
        // Each instance registers itself, so every constructed object starts tracking shipments.
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderShipped", "OrderDidShipNotification", null);
    }

    @CallbackTarget
    public void handleOrderShipped(@NotNull Notification notification) {
        // Trims before adding so the size stays at five. Example: with [1,2,3,4,5] and a new 6,
        // the size 5 is above 4, so 1 is removed and the list becomes [2,3,4,5,6]. The
        // notification object must be a Long or the cast throws.
        synchronized (lastShippedOrders) {
            while (lastShippedOrders.size() > ORDERS_TO_KEEP - 1) lastShippedOrders.remove();
            lastShippedOrders.add((Long) notification.getObject());
        }
    }

    /**
     * Get the last shipped orders as a list of orders, most recent first.
     * @see #saveAsFile()
     */
    public long[] getLastShippedOrders() {
        long[] orders;
        synchronized (lastShippedOrders) {
            // Copies under the lock and reverses only the copy, so [2,3,4,5,6] is returned as
            // [6,5,4,3,2] while the stored order is left as it was.
            orders = CoreUtil.toLong(lastShippedOrders);
        }
        ArrayUtils.reverse(orders);
        return orders;
    }

    /**
     * Save the last shipped orders as an XML file on disk using the SelsaVio Import/Export module.
     */
    public void saveAsFile() {
        // This name has no hyphen after "orders", so the cleanup pattern below does not match it
        // and it is not deleted.
        File outFile = new File(Application.getLogPath() + File.separator + "last-shipped-orders.xml");
        long[] orders = getLastShippedOrders();
        cleanupExistingFiles(new File(Application.getLogPath()));
        trace.info("Saving last shipped orders " + Arrays.toString(orders) + " to file " + outFile.getAbsolutePath());
        // Throws NullPointerException if the module is not registered, and this happens after the
        // old files have already been deleted.
        ImportExportModule selsaVioExportModule = Preconditions.checkNotNull(PluginManager.getImportExportModule("SelsaVio Import/Export Module V1"));
        BackgroundTask exporter = (BackgroundTask)selsaVioExportModule.getExporter(outFile, orders);
        exporter.callWithoutFail();
    }

    private void cleanupExistingFiles(File targetDir) {
        // PatternFilenameFilter must match the whole file name; listFiles returns null when the
        // folder can't be listed, and then nothing is deleted.
        File[] files = targetDir.listFiles(new PatternFilenameFilter("last-shipped-orders-.*\\.xml"));
        if (files == null) {
            return;
        }
        int removed = 0;
        for (File f: files) {
            // A file that can't be deleted is logged and the rest are still tried.
            if (f.delete()) {
                removed++;
            } else {
                log.error("Can't remove " + f.getAbsolutePath());
            }
        }
        if (removed > 0) {
            trace.info(String.format("Cleanup last-shipped-orders-*.xml. Removed %d files.", removed));
        }
    }
}
