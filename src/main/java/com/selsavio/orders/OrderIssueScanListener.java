/*
 * Keeps each order's stored issue mask in step with the issues its shipping module reports. One
 * instance, created by getInstance, registers with the default notification center for order load,
 * save and change notifications and for plugin reloads, and destroy unregisters it. Each handler
 * reduces its event to order true ids and passes them to inspectOrders, which runs one
 * OrderIssueScanner over them. The scanner recomputes the mask and, when it differs, locks the
 * order in the buffer, updates the live copy and writes the orders row. A per-thread flag makes
 * inspectOrders return at once while a write is running, so notifications raised by that write on
 * the same thread don't start a nested scan.
 */
package com.selsavio.orders;

import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.MetaPlugin;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.ConnectionWrapper;
import com.selsavio.db.Database;
import com.selsavio.network.NetworkManager;
import com.selsavio.plugins.PluginManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderIssueScanListener {
    private static Logger log = Logger.getLogger(OrderIssueScanListener.class);
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Passed to addObserver as the callback name, so it must stay equal to the name of
     * handlePluginReload.
     */
    public static final String HANDLE_PLUGIN_RELOAD = "handlePluginReload";
    @Nullable
    private static OrderIssueScanListener _instance = null;
    /**
     * True on a thread only while updateIssueMask runs, and false at the start for every thread;
     * inspectOrders reads it to refuse re-entry.
     */
    private static final ThreadLocal<Boolean> isUpdating = new ThreadLocal<Boolean>() {
        @NotNull
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    /**
     * Read once at construction; only orders carrying this node id are rescanned or written.
     */
    private final String myNodeId;

    @Nullable
    public static OrderIssueScanListener getInstance() {
        // Lazily builds the single instance, with the second null check made under the class lock.
        if (_instance == null) {
            synchronized (OrderIssueScanListener.class) {
                if (_instance == null) {
                    _instance = new OrderIssueScanListener();
                }
            }
        }
        return _instance;
    }

    /**
     * Removes the observers before clearing the field, so a later getInstance builds and registers
     * a fresh instance.
     */
    public static synchronized void destroy() {
        if (_instance != null) {
            _instance.dispose();
            _instance = null;
        }
    }

    public synchronized void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    private OrderIssueScanListener() {
        this.myNodeId = NetworkManager.getNodeId();
        // A null sender argument is passed, so notifications from any object reach these handlers.
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidLoad", "OrderDidLoadNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidSave", "OrderDidSaveNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidChangeNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, HANDLE_PLUGIN_RELOAD, "PluginDidReloadNotification", null);
    }

    @CallbackTarget
    public void handleOrderDidLoad(@NotNull Notification aNotification) {
        // Scans just the loaded order and does not consult the re-entry flag; the scanner is
        // closed in finally, so its connection is released even when the update fails.
        if (aNotification.isLocal() && aNotification.getObject() != null) {
            final OrderIssueScanner orderIssueScanner = new OrderIssueScanner();
            try {
                orderIssueScanner.invoke((Order) aNotification.getObject());
            } catch (SQLException e) {
                log.error("Failed to update issue mask for order.", e);
            } finally {
                orderIssueScanner.close();
            }
        }
    }

    @CallbackTarget
    public void handleOrderDidSave(@NotNull Notification aNotification) {
        if (!aNotification.isLocal()) {
            return;
        }
        final LightOrderDescription desc = (LightOrderDescription) aNotification.getObject();
        // Negative ids and orders outside the default namespace are skipped, but id zero is still
        // scanned.
        if (desc.getTrueId() < 0)
            return;
        if (!desc.isDefaultNamespace())
            return;
        inspectOrders(new long[]{desc.getTrueId()});
    }

    @CallbackTarget
    public void handleOrderDidChange(@NotNull Notification aNotification) {
        // The notification object is the order's true id as a Long; unlike the save handler, id
        // zero is skipped too.
        long trueId = (Long) aNotification.getObject();
        if (trueId <= 0)
            return;
        if (!aNotification.isLocal())
            return;
        inspectOrders(new long[]{trueId});
    }

    @CallbackTarget
    public void handlePluginReload(Notification notification) {
        Object source = notification.getObject();
        // For one reloaded shipping module, rescan unshipped orders using any of its ship vias;
        // for a whole plugin-manager reload, rescan those whose ship via matches none of the known
        // modules.
        if (source instanceof MetaPlugin) {
            MetaPlugin plugin = (MetaPlugin) source;
            final Plugin pluginInstance = plugin.getInstance();
            if (pluginInstance instanceof ShippingModule) {
                inspectOrders(searchOrders(((ShippingModule) pluginInstance).getShipVias(), "OR", "="));
            }
        } else if (source instanceof PluginManager) {
            inspectOrders(searchOrders(getAllShippingModulesShipVias(), "AND", "<>"));
        }
    }

    @NotNull
    protected long[] searchOrders(@NotNull String[] shipVias, String condition, String equalityRel) {
        StringBuilder clause = new StringBuilder();
        // For example, {"A","B"} with "OR" and "=" gives "shipvia = ? OR shipvia = ?", and with
        // "AND" and "<>" it gives "shipvia <> ? AND shipvia <> ?"; the values are passed alongside
        // in the same order.
        for (String shipVia : shipVias) {
            if (clause.length() > 0) {
                clause.append(" ").append(condition).append(" ");
            }
            clause.append("shipvia ").append(equalityRel).append(" ?");
        }
        // Works on a copy, so the filters added here don't change the shared not-shipped search
        // set.
        final SearchSet ss = OrderBuffer.SEARCH_SET_NOT_SHIPPED.copy();
        ss.addHorizontalAndSet("archived = 0");
        ss.addHorizontalAndSet(clause.toString(), shipVias);
        return OrderBuffer.getInstance().getOrderIds(ss);
    }

    @NotNull
    protected String[] getAllShippingModulesShipVias() {
        List<ShippingModule> shippingModules = CorePluginManager.getShippingModules();
        LinkedList<String> shipVias = new LinkedList<>();
        // Duplicate ship vias across modules are kept as they are.
        for (ShippingModule shippingModule : shippingModules) {
            shipVias.addAll(Arrays.asList(shippingModule.getShipVias()));
        }
        return shipVias.toArray(new String[shipVias.size()]);
    }

    private void inspectOrders(@NotNull long[] trueIds) {
        if (isUpdating.get()) {
            return;
        }
        // Start time for the timing report after the loop.
        final long total = System.currentTimeMillis();
        final OrderIssueScanner orderIssueScanner = new OrderIssueScanner();
        try {
            // One scanner serves every id here, so all writes share a single connection and
            // prepared statement.
            for (long trueId : trueIds) {
                final Order o = OrderBuffer.getInstance().getOrderByPK(trueId);
                orderIssueScanner.invoke(o);
            }
        } catch (Exception e) {
            log.error("Failed to update issue mask for orders.", e);
        } finally {
            orderIssueScanner.close();
            isUpdating.set(false);
        }
        CoreUtil.multiTock(total, 500, String.format("OrderIssueScanListener: Issue scanning done for %d orders", trueIds.length));
    }

    /**
     * Opens its connection and statement lazily on the first mask that needs writing, and reuses
     * them until close.
     */
    private class OrderIssueScanner {
        @Nullable
        private ConnectionWrapper c;
        @Nullable
        private PreparedStatement ps;
        private boolean didUpdate;

        public OrderIssueScanner() {
        }

        public void close() {
            Database.safeClose(ps, c);
            // Nulling the fields makes a later invoke open a new connection rather than reuse a
            // closed one.
            ps = null;
            c = null;
        }

        @NotNull
        public OrderIssueScanner invoke(@NotNull Order o) throws SQLException {
            // Reset on each call and set only after a write, so it describes the latest order
            // alone.
            didUpdate = false;

            // Shipped or archived orders, and orders owned by another node, are left untouched.
            if (o.hasShipped() || o.isArchived()) {
                return this;
            }

            if (!myNodeId.equals(o.getNodeId())) {
                return this;
            }

            // The mask is derived from the issue list that the order's shipping module UI provider
            // reports.
            final int issueMask = OrderIssue.getIssueMask(OrderService.getShippingModule(o).getShippingModuleUIProvider().getIssues(o));
            if (issueMask != o.getIssueMask()) {
                if (ps == null) {
                    c = Database.getInstance().getConnection();
                    ps = c.prepareStatement("UPDATE orders SET issuemask=? WHERE trueid=?");
                }
                // Set around the write, so change notifications it triggers on this thread are
                // ignored by inspectOrders.
                isUpdating.set(true);
                try {
                    updateIssueMask(o, issueMask, ps);
                } finally {
                    isUpdating.set(false);
                }
                didUpdate = true;
            }
            return this;
        }

        private void updateIssueMask(@NotNull Order o, int issueMask, @NotNull PreparedStatement ps) throws SQLException {
            final long orderTrueId = o.getTrueIdLong();
            // Lock the order with the OrderBuffer's natural locking mechanism.
            try {
                // The live order may be null; the row is then still updated, but no in-memory copy
                // is changed.
                Order liveOrder = OrderBuffer.getInstance().getTapeLock(orderTrueId);
                if (liveOrder != null) {
                    // Skips the write when the live copy already holds this mask.
                    if (liveOrder.getIssueMask() == issueMask) {
                        // Already updated
                        return;
                    }
                    if (!myNodeId.equals(o.getNodeId())) {
                        // Not ours, don't update.
                        return;
                    }
                    liveOrder.setIssueMask(issueMask);
                }
                ps.setInt(1, issueMask);
                ps.setLong(2, orderTrueId);
                ps.executeUpdate();
                // Commits once per order, so each order's update stands even if a later one fails.
                c.commit();
            } finally {
                // Released in finally, so the lock is freed on every return and exception path.
                OrderBuffer.getInstance().safeReleaseTapeLock(orderTrueId);
            }
        }
    }
}
