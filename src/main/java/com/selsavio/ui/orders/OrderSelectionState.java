/*
 * Tracks which orders are selected and which bulk actions (ship, stop shipping, void, archive,
 * unarchive, delete, print, PDF export) that selection allows, and announces every change through
 * NotificationCenter. A selection arrives through setSelectedOrders or the order change and delete
 * observers, which store a sorted id array, set the delete, print and export flags at once and
 * call scheduleUpdate. scheduleUpdate counts requests and queues maybeUpdate on the SWT thread;
 * maybeUpdate keeps at most one ExamineSelectedOrderStateTask running. That background task
 * queries the database and sums order revisions, then finishUpdateTask copies its results under
 * the instance lock, posts one notification per changed flag and calls maybeUpdate again.
 */
package com.selsavio.ui.orders;

import com.google.common.collect.ImmutableMap;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderSelectionState {
    private Logger log = Logger.getLogger(OrderSelectionState.class);

    /**
     * Posted with a map in which SelectionChangedKey is true when a new selection was applied and
     * false when a finished examination changed only the revision sum; BatchableRevisionNumberKey
     * carries the current batchableRevisionNumber.
     */
    public static final String OrderSelectionStateDidChangeNotification = "OrderSelectionStateDidChangeNotification";
    public static final String SelectionChangedKey = "SelectionChanged";
    public static final String BatchableRevisionNumberKey = "BatchableRevisionNumber";

    private static OrderSelectionState instance;
    
    /**
     * Kept in ascending order so the notification handlers can find ids with Arrays.binarySearch;
     * getSelectedOrderPKs hands out this same array.
     */
    @NotNull
    protected long[] sortedSelectedIds = new long[0];
    /**
     * Sum of the revisions of the selected orders, or -1 once more than MAX_BATCHABLE_ORDERS are
     * selected; for example, two orders at revisions 3 and 5 give 8.
     */
    protected long batchableRevisionNumber;
    protected boolean canVoid;
    protected boolean canShip;
    protected boolean canDontShip;
    protected boolean canArchive;
    protected boolean canUnarchive;
    protected boolean canDelete;
    protected boolean canPrint;
    protected boolean canExportPdf;
    
    /**
     * Incremented on every scheduleUpdate; lastFinishedUpdate holds the count that the last
     * completed task was started with, so equal values mean the action flags match the current
     * selection.
     */
    protected long updatesRequested;
    protected long lastFinishedUpdate;

    /**
     * True while a maybeUpdate runnable is queued, so a burst of requests queues only one
     * runnable.
     */
    protected boolean maybeUpdateScheduled;
    @Nullable
    protected ExamineSelectedOrderStateTask updateTask;
    
    public static final int MAX_BATCHABLE_ORDERS = 200;

    public static class ExamineSelectedOrderStateTask extends BackgroundTask {
        /**
         * Value of updatesRequested when the task was created; maybeUpdate compares it to avoid
         * restarting a task that already covers the newest request.
         */
        protected final long updateCount;
        protected long[] examineIds;
        protected long batchableRevisionNumber;
        
        protected boolean canVoid;
        protected boolean canShip;
        protected boolean canDontShip;
        protected boolean canArchive;
        protected boolean canUnarchive;
        
        
        public ExamineSelectedOrderStateTask(long updateCount, long[] ids) {
            super("Examine Selected Orders " + updateCount);
            setQuiet(true);
            examineIds = ids;
            this.updateCount = updateCount;
        }
        
        /**
         * One aggregate query answers every question at once: MAX of a 0/1 expression means "any
         * order matches" and 1 - MIN means "any order does not". For example, archived values 0
         * and 1 give has_archived = 1 and has_not_archived = 1 - 0 = 1, so both archive and
         * unarchive are allowed. The ids are joined with commas into the IN list.
         */
        protected void queryOrders() throws SQLException {
            Map<String, Object> r = Database.getQueryRunner().query(
                String.format("SELECT MAX(archived) AS has_archived, " +
                        "\t1 - MIN(archived) AS has_not_archived, " +
                        "\tMAX(truestatus & 1 != 0) AS has_shipped, " + 
                        "   1 - MIN(truestatus & 1 != 0) AS has_unshipped, " +
                        "  MAX(truestatus & 2 != 0) AS has_toship " +
                        "FROM orders WHERE trueid IN (%s);",
                    CoreUtil.join(examineIds, ",")),
                new MapHandler());
            canShip = CoreUtil.intValueOf(r.get("has_unshipped")) != 0;
            canDontShip = CoreUtil.intValueOf(r.get("has_toship")) != 0;
            canVoid = CoreUtil.intValueOf(r.get("has_shipped")) != 0 ; // as long as one of them has already shipped (status & 1) we can void
            canArchive = CoreUtil.intValueOf(r.get("has_not_archived")) != 0;
            canUnarchive = CoreUtil.intValueOf(r.get("has_archived")) != 0;
        }
        
        @Override
        public Object call() throws Exception {
            // Wraps any failure in an AssertionError that has the failure as its cause, and first
            // clears the singleton's task through cancelUpdateTask so a later request can start a
            // new task.
            AssertionError ae = new AssertionError("OrderSelectionState update failed");
            try {
                return _call();
            } catch (Throwable t) {
                ae.initCause(t);
                if (instance!=null) {
                    // should be okay to call cancelUpdateTask off the main thread
                    try {
                        instance.cancelUpdateTask();
                    } catch (Throwable t2) {
                        t2.initCause(t);
                        ae.initCause(t2);
                    }
                }
                throw ae;
            }
        }
        
        @Nullable
        public Object _call() throws Exception {
            // During shutdown, or while the database is not running, the task returns without
            // reporting any results.
            if (Application.inShutDownState() || !Database.isRunning())
                return null;

            // Cancellation is checked before the query, after it and before each buffer lookup, so
            // a stale task stops as early as it can; each exit goes through acknowledgeCancel.
            if (isCancelling()) {
                acknowledgeCancel();
                return null;
            }    
            // An empty selection skips the query and clears the flags instead.
            if (examineIds != null && examineIds.length != 0) {
                queryOrders();
            } else {
                canShip = false;
                canVoid = false;
                canArchive = false;
                canUnarchive = false;
            }

            if (isCancelling()) {
                acknowledgeCancel();
                return null;
            }
            
            // Above MAX_BATCHABLE_ORDERS ids the per-order buffer lookups are skipped and -1 is
            // reported instead of a sum. An id that OrderBuffer does not return adds nothing to
            // the sum.
            if (examineIds.length > MAX_BATCHABLE_ORDERS) {
                batchableRevisionNumber = -1;
            } else {
                long t = System.currentTimeMillis();
                long sumRev = 0;
                for (long thisId : examineIds) {
                    if (isCancelling()) {
                        acknowledgeCancel();
                        return null;
                    }
                    Order o = OrderBuffer.getInstance().getOrderByPK(thisId);
                    if (o != null)
                        sumRev += o.getRevision();
                }
                batchableRevisionNumber = sumRev;
                CoreUtil.multiTock(t, 1, "order selection state sum revision");
            }
            // Results reach the shared state only through the singleton, which reads them from its
            // updateTask field.
            instance.finishUpdateTask();
            return null;            
        }
        
        
        @Override
        protected void acknowledgeCancel() {
            super.acknowledgeCancel();
            instance.cancelUpdateTask();
        }
        
        /**
         * For a task cancelled before it ran; uses the base acknowledgement directly and then
         * clears the singleton's task if a singleton exists.
         */
        public void didCancelWithoutRunning() {
            super.acknowledgeCancel();
            if (instance!=null)
                instance.cancelUpdateTask();
        }
        
    }
    
    private OrderSelectionState() {
        // Observers are registered by method name, so handleOrderDidChange and
        // handleOrderDidDelete must keep these exact public names.
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidDelete", "OrderDidDeleteNotification", null);        
    }
    
    /**
     * Lazily creates the singleton, checking again inside the class lock so that concurrent first
     * calls build only one instance.
     */
    public static OrderSelectionState getInstance() {
        if (instance==null) {
            synchronized(OrderSelectionState.class) {
                if (instance==null) {
                    setInstance(new OrderSelectionState());
                }
            }
        }
        return instance;
    }
    
    /**
     * Replaces the singleton; the background tasks report through this static field, not through
     * the object that started them.
     */
    public static void setInstance(OrderSelectionState instance) {
        OrderSelectionState.instance = instance;
    }
    
    @CallbackTarget
    public void handleOrderDidChange(@NotNull Notification aNotification) {
        if (sortedSelectedIds == null || sortedSelectedIds.length == 0)
            return;
        // The notification object is the changed order's id; an examination is rescheduled only
        // when that id is in the current selection.
        long id = (Long)aNotification.getObject();
        if (Arrays.binarySearch(sortedSelectedIds, id) >= 0)
            scheduleUpdate();
    }
    
    /**
     * Coalesces bursts of delete notifications; when it fires, it reapplies the already-trimmed
     * selection so the flags and the selection notification reflect the removals.
     */
    @NotNull
    private CallDelayer ordersDeletedDelayer = new CallDelayer("OrderSelectionState", new Runnable() {
        @Override
        public void run() {
            setSortedSelectedOrders(sortedSelectedIds);
        }
    }, 300, 1000);
    
    @CallbackTarget
    public void handleOrderDidDelete(@NotNull Notification aNotification) {
        if (sortedSelectedIds == null)
            return;
        // Removing by index keeps the array sorted. The delayed reapply is requested even when the
        // deleted id was not selected.
        int position = Arrays.binarySearch(sortedSelectedIds, (Long)aNotification.getObject());
        if (position >= 0)
            sortedSelectedIds = ArrayUtils.remove(sortedSelectedIds, position);
        
        ordersDeletedDelayer.callSoon();
    }

    public void setSelectedOrders(@NotNull long[] newSelected) {
        // Sorts a copy so the caller's array is left as given, then drops the change when the
        // sorted ids match; selecting {5, 2} after {2, 5} posts nothing.
        long[] sortedSelected = new long[newSelected.length];
        System.arraycopy(newSelected, 0, sortedSelected, 0, newSelected.length);
        Arrays.sort(sortedSelected);
        if (Arrays.equals(sortedSelectedIds, sortedSelected))
            return;

        setSortedSelectedOrders(sortedSelected);
    }
    
    @NotNull
    public long[] getSelectedOrderPKs() {
        // Returns the internal array, so callers should not modify it.
        return sortedSelectedIds;
    }
    
    /**
     * Updates the flags that depend only on whether anything is selected, and posts each flag's
     * notification only when that flag flips. The ship, void and archive flags keep their old
     * values until the scheduled task finishes.
     */
    private void setSortedSelectedOrders(@NotNull long[] newSortedSelected) {
        sortedSelectedIds = newSortedSelected;
        
        boolean newCanDelete = newSortedSelected.length > 0;
        if (newCanDelete != canDelete) {
            canDelete = newCanDelete;
            NotificationCenter.defaultCenter().postNotification("CanDeleteOrderDidChangeNotification", this);
        }
        // Print and PDF export follow canDelete, so all three flip together between an empty and a
        // non-empty selection.
        boolean newCanPrint = canDelete;  // shortcut
        if (newCanPrint != canPrint) {
            canPrint = newCanPrint;
            NotificationCenter.defaultCenter().postNotification("CanPrintDidChangeNotification", this);
        }
        boolean newCanExportPdf = canPrint;   // shortcut
        if (newCanExportPdf != canExportPdf) {
            canExportPdf = newCanExportPdf;
            NotificationCenter.defaultCenter().postNotification("CanExportPdfDidChangeNotification", this);
        }
        
        // For a large selection -1 is applied at once; otherwise the posted revision number is the
        // previous one until the task reports a new sum.
        if (newSortedSelected.length > MAX_BATCHABLE_ORDERS && batchableRevisionNumber != -1)
            batchableRevisionNumber = -1;
            
        
        NotificationCenter.defaultCenter().postNotification(OrderSelectionStateDidChangeNotification, this,
                ImmutableMap.of(SelectionChangedKey, true, BatchableRevisionNumberKey, batchableRevisionNumber));
        
        scheduleUpdate();
    }

    
    /**
     * Synchronized with maybeUpdate and finishUpdateTask, so the counters and the scheduled flag
     * are read and changed under the same lock.
     */
    protected synchronized void scheduleUpdate() {
        updatesRequested++;
        if (maybeUpdateScheduled)
            return;
        maybeUpdateScheduled = true;
        SwtThread.asyncExec(new Runnable() {
            @Override
            public void run() {
                maybeUpdate();
            }
        });
    }
    
    /**
     * Does nothing when the last finished update matches the request count, or when a running task
     * already carries that count. A task running for an older count is cancelled, and its cancel
     * path then calls maybeUpdate again. Otherwise a new task starts with the current count and
     * the current sorted array.
     */
    protected synchronized void maybeUpdate() {
        maybeUpdateScheduled = false;
        if (lastFinishedUpdate == updatesRequested) {
            return;  // already fine
        }
        if (updateTask != null && !updateTask.wasCancelled()) {
            if (updateTask.updateCount == updatesRequested)
                return;  // already handling this one.
            updateTask.cancel();
            // won't actually cancel until its done.
            return;
        }
        
        updateTask = (ExamineSelectedOrderStateTask)new ExamineSelectedOrderStateTask(updatesRequested, sortedSelectedIds).start();
    }
    
    /**
     * Runs on the task's background thread. Results are compared and copied under the lock, but
     * notifications are posted after the lock is released. A null updateTask means
     * cancelUpdateTask cleared it first, so the results are dropped with a logged warning.
     */
    protected void finishUpdateTask() {
        // called on background thread
        
        boolean sendCanShip = false;
        boolean sendCanDontShip = false;
        boolean sendCanVoid = false;
        boolean sendCanUnarchive = false;
        boolean sendCanArchive = false;
        boolean sendStateChanged = false;
        synchronized(this) {
            if (updateTask==null) {
                log.warn("cancelUpdateTask and finishUpdateTask race condition detected", new Exception());
                return;
            }
            if (updateTask.canShip != canShip) {
                canShip = updateTask.canShip;
                sendCanShip = true;       
            }
            if (updateTask.canDontShip != canDontShip) {
                canDontShip = updateTask.canDontShip;
                sendCanDontShip = true;       
            }
            if (updateTask.canVoid != canVoid) {
                canVoid = updateTask.canVoid;
                sendCanVoid = true;       
            }
            if (updateTask.canUnarchive != canUnarchive) {
                canUnarchive = updateTask.canUnarchive;
                sendCanUnarchive = true;       
            }
            if (updateTask.canArchive != canArchive) {
                canArchive = updateTask.canArchive;
                sendCanArchive = true;       
            }
            if (updateTask.batchableRevisionNumber != batchableRevisionNumber) {
                batchableRevisionNumber = updateTask.batchableRevisionNumber;
                sendStateChanged = true;
            }
            // Records which request these results answer; maybeUpdate compares this value with
            // updatesRequested.
            lastFinishedUpdate = updateTask.updateCount;
            updateTask = null;        
        }
        
        if (sendCanShip)
            NotificationCenter.defaultCenter().postNotification("CanShipOrderDidChangeNotification", this);
        if (sendCanDontShip)
            NotificationCenter.defaultCenter().postNotification("CanDontShipOrderDidChangeNotification", this);
        if (sendCanVoid) 
            NotificationCenter.defaultCenter().postNotification("CanVoidOrderDidChangeNotification", this);
        if (sendCanUnarchive) 
            NotificationCenter.defaultCenter().postNotification("CanUnarchiveOrderDidChangeNotification", this);
        if (sendCanArchive) 
            NotificationCenter.defaultCenter().postNotification("CanArchiveOrderDidChangeNotification", this);

        if (sendStateChanged)
            NotificationCenter.defaultCenter().postNotification(OrderSelectionStateDidChangeNotification, this,
                    ImmutableMap.of(SelectionChangedKey, false, BatchableRevisionNumberKey, batchableRevisionNumber));
        
        // if we got another request while the query was running, do it now.
        maybeUpdate();
    }
    
    /**
     * Clears the reference even while the task may still be running, then lets maybeUpdate decide
     * whether a new task is needed.
     */
    protected synchronized void cancelUpdateTask() {
        updateTask = null;
        maybeUpdate();
    }
 
}
