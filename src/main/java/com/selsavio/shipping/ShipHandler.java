/*
 * Holds a single shared queue of order ids waiting to ship and splits it among the shipping
 * modules. enqueue and removeFromQueue change the set and ask a CallDelayer to run
 * rebuildShipQueues soon, and each rebuild groups every queued id by its order's shipping module
 * and hands each module its full list. Orders that stop waiting to ship are dropped by the change
 * notification, and when data storage terminates the whole queue is stopped. Static helpers start
 * the set-to-ship and stop-ship tasks under progress dialogs. The queue and the rebuild are
 * guarded by the singleton's monitor.
 */
package com.selsavio.shipping;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.orders.OrderService;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShipHandler extends CoreShipHandler {
    private static Logger                           log                      = Logger.getLogger(ShipHandler.class);
    private static Logger                           trace                    = Logger.getLogger("trace");

    private static final int                        REBUILD_COLLECTION_TIME  = 500;
    private static final int                        REBUILD_MAX_TIME         = 30 * 1000;

    private static ShipHandler                      instance                 = null;

    /**
     * Keeps insertion order and ignores duplicate ids; all access goes through synchronized
     * methods.
     */
    @NotNull
    private final LinkedHashSet<Long>               shipQueue                = new LinkedHashSet<>();

    /*
     * This will delay the call to rebuildShipQueues so that it doesn't have to called as precisely and it
     * will batch up calls that occur close to each other.
     */
    @NotNull
    private final CallDelayer                       rebuildDelayer           = new CallDelayer("rebuildShipQueues", new Runnable() {
        @Override
        public void run() {
            rebuildShipQueues();
        }
    }, REBUILD_COLLECTION_TIME, REBUILD_MAX_TIME);

    private ShipHandler() {
        // Registered in the private constructor, so only the singleton receives these
        // notifications.
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "dataStorageWillTerminate", "DataStorageWillTerminateNotification", null);
    }

    /**
     * Synchronized so concurrent first calls still create just one instance.
     */
    public static synchronized ShipHandler getInstance() {
        if (instance == null) {
            instance = new ShipHandler();
        }
        return instance;
    }

    @CallbackTarget
    public void handleOrderDidChange(@NotNull Notification aNotification) {
        // Changes are ignored during shutdown or while the database is down.
        if (Application.inShutDownState() || !Database.isRunning()) return;
        long trueId = (Long) aNotification.getObject();
        Order o = OrderBuffer.getInstance().getOrderByPK(trueId);
        if (o == null) return;
        // An order that is still set to ship and not yet shipped keeps its place; only shipped
        // orders, or orders no longer set to ship, go on to removal.
        if (o.hasToShip() && !o.hasShipped()) return;
        if (!isInQueue(o.getTrueIdLong())) return;

        removeFromQueue(trueId);
    }

    @CallbackTarget
    public synchronized void dataStorageWillTerminate(Notification aNotification) {
        // An empty queue needs no stop task.
        if (shipQueue.size() == 0) return;
        trace.info("Cancelling shipping due to server termination.");
        // Passes the stop task an array copy of the queue rather than the set itself.
        stopShip(SUtility.toLongArray(shipQueue.toArray(new Long[shipQueue.size()])));
    }

    @Nullable
    public static ShipType[] getAvailableShipTypes(@NotNull Order o) {
        ShippingModule sm = getShippingModuleForOrder(o);
        // With no module for the order, a single "Default" ship type is offered.
        if (sm == null) return new ShipType[]{new ShipType("Default")};
        return sm.getShipTypes(o);
    }

    public synchronized boolean isInQueue(long orderid) {
        return shipQueue.contains(orderid);
    }

    public synchronized void enqueue(long orderid) {
        trace.info("Adding " + orderid + " to queue " + shipQueue);
        shipQueue.add(orderid);
        // The rebuild happens later through the delayer, not inside this call.
        rebuildDelayer.callSoon();
    }

    private synchronized void removeFromQueue(long orderid) {
        trace.info("Removing " + orderid + " from queue " + shipQueue);
        shipQueue.remove(orderid);
        rebuildDelayer.callSoon();
    }

    public synchronized boolean rebuildShipQueues() {
        OrderBuffer buffer = OrderBuffer.getInstance();
        try {
            final List<ShippingModule> sms = CorePluginManager.getShippingModules();

            // Every module starts with an empty list, so a module with no queued orders still gets
            // an empty queue on each rebuild.
            final HashMap<ShippingModule, ArrayList<Long>> splits = new HashMap<>();

            for (ShippingModule  sm : sms) {
                splits.put(sm, new ArrayList<Long>());
            }

            for (long id : shipQueue) {
                Order o = buffer.getOrderByPK(id);
                final ShippingModule sm = getShippingModuleForOrder(o);

                // check for an unknown ship via.
                if (sm.isUnknown()) {
                    MessageConsole.addShipError(o, "The Ship Via is unknown.");
                    o = buffer.getAndLockOrder(o);
                    try {
                        OrderService.setToShip(o, false, false);
                    } finally {
                        buffer.releaseOrderLock(o);
                    }
                    continue;
                }


                trace.debug("Adding " + o + " to " + sm + " list.");
                // Relies on the order's module being one of those returned above; a module missing
                // from splits leads to an exception that the catch below turns into the error
                // dialog.
                splits.get(sm).add(id);
            }

            ArrayList<String> parts = new ArrayList<>();
            for (ShippingModule sm: splits.keySet()) {
                ShippingModuleQueueBuilder qb = sm.getQueueBuilder();
                final ArrayList<Long> split = splits.get(sm);
                parts.add(String.format("%s: %s", sm.getName(), split.size()));
                qb.setQueue(CoreUtil.toLong(split));
                // The first builder that reports an exception stops the loop, so any later modules
                // keep their previous queues, and the catch shows an error and returns false.
                if (qb.getException() != null) throw qb.getException();
            }

            // The count covers the whole queue, including orders that were skipped for an unknown
            // ship via.
            trace.info(String.format("Distributed %d orders: %s.", shipQueue.size(), CoreUtil.join(parts, ", ")));
            return true;
        } catch (Exception e) {
            log.error(e, e);
            SStandardDialog.displayErrorDialog("Unable to queue some orders for shipping.");
            return false;
        }
    }

    /**
     * Orders on hold need confirmation; a dialog result of 128 stops the whole batch, and
     * otherwise their holds are released before the task runs over all the given ids.
     */
    public static void setToShip(@NotNull long[] ids) {
        long[] holdIds = OrderBuffer.getInstance().filterOrders(ids, OrderBuffer.SEARCH_SET_ALL_ON_HOLD);
        if (holdIds != null && holdIds.length > 0) {
            int ret = SStandardDialog.displayConfirmDialog("Some order(s) are put On Hold. Do you still want to ship them?");
            if (ret == 128) {
                return;
            }
            OrdersController.getInstance().doReleaseHoldOnOrders(holdIds);
        }

        SetToShipTask setToShipTask = new SetToShipTask(ids);
        TaskProgressDialog.execute(setToShipTask);

    }

    public static void shipOrders(@NotNull final long[] ids) {
        // Runs setToShip later on the SWT display thread, since it opens dialogs.
        SwtThread.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                setToShip(ids);
            }
        });
    }

    public static void stopShip(long[] ids) {
        // Does not touch shipQueue itself; the queue follows through later change notifications.
        TaskProgressDialog.execute(new StopShipTask(ids));
    }


}
