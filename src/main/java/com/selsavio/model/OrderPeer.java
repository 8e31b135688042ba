/*
 * Stores and queries orders and their dependent rows (aliases, addresses, custom fields,
 * relations, boxes, box options, box custom fields and items) over JDBC through one lazily created
 * peer. The lookup methods hand a SearchSet a select clause and return arrays of trueid keys or
 * counts; one variant reorders the keys so that child orders follow their parent. trueSave writes
 * the orders row first, then uses the resulting key to save each child table, removes stale child
 * rows when the order reports dirty relationships, and commits once at the end. Bulk flag changes
 * run as background tasks that update any buffered live order under its tape lock and then issue a
 * per-order SQL UPDATE. Saves and deletes post notifications only after their database work has
 * finished.
 */
package com.selsavio.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.model.OrderPeerInterface;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderAlias;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxCustomField;
import com.selsavio.cordage.orders.OrderBoxShipOptions;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.util.Bag;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.db.LongScalarHandler;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.network.NetworkManager;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.DatabaseOrderCollection;
import com.selsavio.orders.LightOrderDescription;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderAddressPeer;
import com.selsavio.orders.OrderAliasPeer;
import com.selsavio.orders.OrderBoxCustomFieldPeer;
import com.selsavio.orders.OrderBoxPeer;
import com.selsavio.orders.OrderBoxShipOptionsPeer;
import com.selsavio.orders.OrderCollection;
import com.selsavio.orders.OrderCustomFieldPeer;
import com.selsavio.orders.OrderItemPeer;
import com.selsavio.orders.OrderRelationPeer;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrdersExist;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderPeer extends DatabaseModelEntryPeer<Order>
        implements OrderPeerInterface {

    private static Logger log = Logger.getLogger(OrderPeer.class);

    /**
     * Once the counter in deleteOrdersByTrue has passed this value, the pending batches are
     * executed before each further id is queued.
     */
    private static final int BATCH_DELETE_SIZE = 1000;

    /**
     * executeTask shows a TaskProgressDialog when a task has more ids than this, so 51 ids get the
     * dialog and 1 to 50 ids get the activity display.
     */
    private static final int PROGRESS_DIALOG_THRESHOLD = 50;

    /**
     * Private, so getInstance is the only way to obtain the peer; Order.META is passed to the
     * superclass.
     */
    private OrderPeer() {
        super(Order.META);
    }

    /**
     * Check, lock on the class, check again: two threads racing on the first call cannot both
     * construct a peer, and later calls return the stored instance without taking the lock.
     */
    public static OrderPeer getInstance() {
        if (instance == null) {
            synchronized (OrderPeer.class) {
                if (instance == null) {
                    instance = new OrderPeer();
                }
            }
        }
        return instance;
    }

    @Override
    @NotNull
    public Order create() {
        return new Order();
    }

    // this method won't load box, item or custom field information
    @NotNull
    public static long[] selectPKs(@NotNull SearchSet ss) throws SQLException {
        // Borrows a connection just for this query; the finally block closes it whether the query
        // returns or throws.
        Connection c = Database.getInstance().getConnection();
        try {
            return selectPKs(c, ss);
        } finally {
            Database.safeClose(c);
        }
    }

    // this method won't load box, item or custom field information
    @NotNull
    public static long[] selectPKs(@NotNull Connection c, @NotNull SearchSet ss)
            throws SQLException {
        // Null arguments fail here with a NullPointerException that names the argument, before any
        // statement is prepared.
        Preconditions.checkNotNull(c, "connection");
        Preconditions.checkNotNull(ss, "search set");

        // Start time for the multiTock timing log written after the query runs.
        long t = System.currentTimeMillis();

        // Only the select clause is given; the SearchSet builds the rest of the statement, and
        // only the first column is read back.
        final String action = "SELECT orders.trueid";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ss.prepareStatement(c, action);
            // The list capacity and the driver fetch size are both 5000, so rows arrive in chunks
            // of that size; a result with more ids simply grows the list.
            ArrayList<Long> trueids = new ArrayList<>(5000);

            ps.setFetchSize(5000);

            rs = ps.executeQuery();
            // The query text is built only for the timing log, which abbreviates it to 240
            // characters by cutting from the middle.
            String query = ss.getQuery(action);
            CoreUtil.multiTock(t, 2, "OrderPeer.selectPKs - executeQuery('" + StringUtils.abbreviateMiddle(query, "...", 240) + "')");
            while (rs.next()) {
                long id = rs.getLong(1);
                trueids.add(id);
            }
            // Unboxes the collected ids, in result order, into the primitive array that callers
            // receive.
            return CoreUtil.toLong(trueids);
        } catch (SQLException e) {
            // Attaches the full failing SQL as the exception's cause, so the text travels with the
            // rethrown exception as well as appearing in the log.
            e.initCause(new SQLException("Failed query: " + ss.getQuery(action)));
            log.error("Query failed: " + ss.getQuery(action));
            throw e;
        } finally {
            Database.safeClose(rs, ps);
        }
    }

    @NotNull
    public static long[] selectPKsFast(@NotNull SearchSet ss)
            throws SQLException {
        // Same connection handling as selectPKs(SearchSet): the borrowed connection is always
        // closed in the finally block.
        Connection c = Database.getInstance().getConnection();
        try {
            return selectPKsFast(c, ss);
        } finally {
            Database.safeClose(c);
        }
    }

    @NotNull
    public static long[] selectPKsFast(@NotNull Connection c, @NotNull SearchSet ss)
            throws SQLException {
        Preconditions.checkNotNull(c, "connection");
        Preconditions.checkNotNull(ss, "search set");

        long t = System.currentTimeMillis();

        final String action = "SELECT orders.trueid";
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Built before the try so the timing log and the catch block share one copy of the text.
        String query = ss.getQuery(action);
        try {
            // A scroll-insensitive cursor is requested because last() and beforeFirst() below need
            // a scrollable result set; a forward-only one would not allow them.
            ps = ss.prepareStatement(c, action, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(50000);
            rs = ps.executeQuery();
            CoreUtil.multiTock(t, 2, "OrderPeer.selectPKs - executeQuery('" + StringUtils.abbreviateMiddle(query, "...", 240) + "')");
            // Jumping to the last row gives the row count, so the array can be sized exactly; for
            // example, 3 rows give rowCount 3 and a long[3]. On an empty result no row is current,
            // getRow returns 0 and an empty array is returned.
            rs.last();
            final int rowCount = rs.getRow();
            rs.beforeFirst();

            long[] trueids = new long[rowCount];
            int i = 0;
            while (rs.next()) {
                trueids[i++] = rs.getLong(1);
            }
            // Closed before returning; the finally block still passes it to safeClose.
            rs.close();
            return trueids;
        } catch (SQLException e) {
            e.initCause(new SQLException("Failed query: " + query));
            log.error("Query failed: " + query);
            // While the application is shutting down, a failed query returns an empty array
            // instead of throwing.
            if (Application.inShutDownState()) {
                return new long[0];
            }
            throw e;
        } finally {
            Database.safeClose(rs, ps);
        }
    }

    // the same as selectPKs but order sorted by relation from_unique_id
    @NotNull
    public static long[] selectPKsSortedByRelations(@NotNull Connection c, @NotNull OrderSearchSet ss)
            throws SQLException {

        Preconditions.checkNotNull(c, "connection");
        Preconditions.checkNotNull(ss, "search set");

        // Works on a copy so that turning on the relations join leaves the caller's search set
        // unchanged.
        ss = ss.copy();
        ss.setJoinRelations(true);

        long t = System.currentTimeMillis();

        // The columns are the key, the order's own unique id and the from_unique_id of its
        // relation row, which is null when the order has no parent.
        final String action = "SELECT orders.trueid, orders.unique_id, order_relations.from_unique_id";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ss.prepareStatement(c, action);
            ps.setFetchSize(5000);
            rs = ps.executeQuery();

            String query = ss.getQuery(action);

            CoreUtil.multiTock(t, 2, "OrderPeer.selectPKsGroupedByRelations - executeQuery('" + StringUtils.abbreviateMiddle(query, "...", 240) + "')");

            // entriesList keeps the entries in query order. fromResultMap maps a root order's
            // unique id to the entry after which that root's next child must be inserted.
            List<OrderRelationWithTrueIdEntry> entriesList = new ArrayList<>();
            Map<String, OrderRelationWithTrueIdEntry> fromResultMap = new HashMap<>();

            // prev links each new entry to the one before it, building a doubly linked list in row
            // order.
            OrderRelationWithTrueIdEntry prev = null;
            OrderRelationWithTrueIdEntry current = null;

            int size = 0;
            long previousTrueid = 0;

            while (rs.next()) {
                long trueid = rs.getLong(1);

                // The join can return one row per relation, so adjacent rows with the same trueid
                // are dropped. Only the first of them is kept, and its from_unique_id decides the
                // parent. Duplicates that are not adjacent are not caught.
                if (trueid == previousTrueid) continue;

                String orderUniqueId = rs.getString(2);
                String parentUniqueId = rs.getString(3);

                current = new OrderRelationWithTrueIdEntry();

                current.prev = prev;
                current.trueid = trueid;
                current.parentUniqueId = parentUniqueId;
                if (prev != null) prev.next = current;
                prev = current;

                entriesList.add(current);
                // Only parentless orders with a unique id become anchors. A child that is itself a
                // parent is never indexed, so its own children keep their place.
                if (parentUniqueId == null && orderUniqueId != null) {
                    fromResultMap.put(orderUniqueId, current);
                }
                size++;

                previousTrueid = trueid;
            }

            // move each child right behind its parent
            OrderRelationWithTrueIdEntry entry = null;
            // With no rows, entry stays null and both loops below are skipped.
            if (size > 0 )  {
                entry = entriesList.get(0);
            }

            // Tracks the head of the chain, which changes if the current head gets moved behind
            // its parent.
            OrderRelationWithTrueIdEntry first = entry;

            // Example: rows C1, X, P, C2, where C1 and C2 are children of P. C1 is spliced in
            // after P and the head becomes X; when C2 is reached it already follows the anchor C1.
            // The result is X, P, C1, C2.
            while (entry != null) {

                OrderRelationWithTrueIdEntry myself = entry;

                // Roots have a null parentUniqueId; no null key is ever stored, so the lookup
                // returns null and they stay where they are.
                OrderRelationWithTrueIdEntry parent = fromResultMap.get(myself.parentUniqueId);

                // The cursor advances before relinking because relinking overwrites myself.next.
                entry = entry.next;

                // A moved entry can land ahead of the cursor and be reached again; the moved flag
                // makes sure each entry is relinked at most once.
                if (parent == null || myself.moved) continue;

                myself.moved = true;

                // myself is spliced between the anchor and whatever currently follows it.
                OrderRelationWithTrueIdEntry follower = parent.next;

                // Already directly behind the anchor, so there is nothing to relink; the anchor
                // moves to this entry so the next sibling goes after it.
                if (follower != null && follower.trueid == myself.trueid) {
                    fromResultMap.put(myself.parentUniqueId, myself);
                    continue;
                }

                parent.next = myself;

                // If the head itself is moved, its old successor becomes the head.
                if (myself.trueid == first.trueid) {
                    first = myself.next;
                }

                // Unlinks myself from its old place. The predecessor is left alone when it is the
                // anchor, because the anchor's next pointer was just set to myself.
                if (myself.prev != null && !(myself.prev.trueid == parent.trueid)) {
                    myself.prev.next = myself.next;
                }
                if (myself.next != null) {
                    myself.next.prev = myself.prev;
                }

                // Links myself in both directions between the anchor and its old follower.
                myself.prev = parent;
                myself.next = follower;
                if (follower != null) {
                    follower.prev = myself;
                }

                // The anchor advances to the child just placed, so siblings keep their query order
                // behind the parent.
                fromResultMap.put(myself.parentUniqueId, myself);
            }

            // Walks the relinked chain from its head to fill the array, which holds one slot per
            // distinct entry.
            long[] orderids = new long[size];

            if (size > 0) {
                int i = 0;
                entry = first;
                while (entry != null) {
                    orderids[i] = entry.trueid;
                    entry = entry.next;
                    i++;
                }
            }

            return orderids;

        } catch (SQLException e) {
            e.initCause(new SQLException("Failed query: " + ss.getQuery(action)));
            log.error("Query failed: " + ss.getQuery(action));
            throw e;
        } finally {
            Database.safeClose(rs, ps);
        }
    }

    /**
     * Doubly linked node for selectPKsSortedByRelations; moved marks entries that have already
     * been spliced in behind their parent.
     */
    public static class OrderRelationWithTrueIdEntry  {
        public OrderRelationWithTrueIdEntry prev = null;
        public OrderRelationWithTrueIdEntry next = null;
        public long trueid;
        public String parentUniqueId;
        public boolean moved = false;
    }


    /**
     * Multimap from a unique id to every entry added under it; null ids are not indexed.
     */
    public static class UniqueIdEntryIndex  {

        private Map<String, List<OrderRelationWithTrueIdEntry>> indexMap = new HashMap<>();

        //do not index null from_order_unique_id
        public void add(@NotNull OrderRelationWithTrueIdEntry item, @Nullable String uniqueId) {

            if (uniqueId == null) return;

            List<OrderRelationWithTrueIdEntry> orderRelationsList;
            // Creates the list on the first add for a key; later adds append, duplicates included.
            if (indexMap.containsKey(uniqueId)) {
                orderRelationsList = indexMap.get(uniqueId);
            } else {
                orderRelationsList = new ArrayList<>();
                indexMap.put(uniqueId, orderRelationsList);
            }
            orderRelationsList.add(item);
        }

        public boolean containsKey(@Nullable String key) {
            return indexMap.containsKey(key);
        }

        /**
         * Returns null for a key that was never added.
         */
        public List<OrderRelationWithTrueIdEntry> get(@Nullable String key) {
            return indexMap.get(key);
        }

    }





    // pick the fastest implementation for the current database - don't use unless you really don't care which
    // implementation works the best with one or another - otherwise - specify which of the two (selectPKs, selectPKsFast)
    // calls you want
    @NotNull
    public static long[] selectPKsDbAware(@NotNull Connection c, @NotNull SearchSet ss) throws SQLException {
        // MySQL gets the scrollable-cursor variant; every other database uses the list-based
        // selectPKs.
        return Database.isMysql() ? selectPKsFast(c, ss) : selectPKs(c, ss);
    }

    /**
     * Rejects a null search set with IllegalArgumentException instead of failing later with a
     * NullPointerException.
     */
    public static long count(@Nullable OrderSearchSet ss) throws SQLException {
        if (ss == null) {
            throw new IllegalArgumentException("Search set can't be null.");
        }

        // Wraps the search set's own query, selecting 1, in a derived table named OrderSet, so the
        // result is the number of rows that query returns, including any that its joins produce.
        final String action = "SELECT COUNT(*) FROM (" + ss.getQuery("SELECT 1") + ") OrderSet";

        try {
            // ScalarHandler(1) reads the first column of the first row, and SUtility.toLong turns
            // the driver's numeric value into a long.
            return SUtility.toLong(Database.getQueryRunner().query(action, new ScalarHandler(1)));
        } catch (SQLException e) {
            e.initCause(new SQLException("Failed query: " + ss.getQuery(action)));
            log.error("Query failed: " + ss.getQuery(action));
            throw e;
        }
    }

    /**
     * Sums the count column of the orders_cnt table over the rows the search set selects; the
     * table name check is case-insensitive.
     */
    public int countFromCountsTable(@Nullable SearchSet ss) throws SQLException {
        if (ss == null) {
            throw new IllegalArgumentException("Search set can't be null.");
        }
        if (!"orders_cnt".equalsIgnoreCase(ss.getFrom())) {
            throw new IllegalArgumentException("Search set 'from' table should be 'orders_cnt'.");
        }
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        final String action = "SELECT SUM(count)";

        try {
            c = Database.getInstance().getConnection();
            ps = ss.prepareStatement(c, "SELECT SUM(count)");
            rs = ps.executeQuery();
            // When the filter matches no rows, SUM yields SQL NULL, which getInt reads as 0; a
            // missing row also gives 0.
            return (rs != null && rs.next()) ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            e.initCause(new SQLException("Failed query: " + ss.getQuery("SELECT SUM(count)")));
            log.error("Query failed: " + ss.getQuery("SELECT SUM(count)"));
            throw e;
        } finally {
            Database.safeClose(rs, ps, c);
        }
    }

    /**
     * Every failure inside populate, SQLException included, is rethrown unchecked with its cause
     * attached; the false argument is passed through unchanged.
     */
    @Override
    @NotNull
    public List<Order> loadEntries(@NotNull Connection c, @NotNull SearchSet ss) throws SQLException {
        DatabaseOrderCollection loader;
        try {
            loader = new DatabaseOrderCollection();
            loader.populate(c, ss, false);
        } catch (UnknownDatabase e) {
            throw new RuntimeException("Database access error.", e);
        } catch (InvalidOrderData e) {
            throw new RuntimeException("Database access error.", e);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        }

        return loader.asList();
    }

    /**
     * Both overloads synchronize on the class, so direct saves in this process run one at a time;
     * the nested call re-enters the lock it already holds.
     */
    public static synchronized void syncDirectOrderNow(@NotNull Order o) throws SQLException {
        Connection c = Database.getInstance().getConnection();
        try {
            syncDirectOrderNow(c, o);
        } finally {
            Database.safeClose(c);
        }
    }

    public static synchronized void syncDirectOrderNow(@NotNull Connection c, @NotNull final Order o) throws SQLException {
        long t1 = System.currentTimeMillis();
        // Stamps this node's id on the order before the save, so order2db writes it into node_id.
        o.setNodeId(NetworkManager.getNodeId());
        // Runs trueSave through Database.retryOnDeadlock with a count of 5 and the given
        // connection; the inner c is the connection that helper supplies.
        Database.retryOnDeadlock(new Database.SqlRunnable() {
            @Nullable
            @Override
            public Object run(@NotNull Connection c) throws SQLException {
                trueSave(c, o);
                return null;
            }
        }, 5, c);
        CoreUtil.multiTock(t1,
            "Synced " + o + " (revision: " + o.getRevision() + ") to database.");
    }

    public static void trueSave(@NotNull Connection c, @NotNull Order o) throws SQLException {
        // Defaults the import time to the current epoch seconds, so for example 12,345 ms becomes
        // 12.
        if (!o.getImportTime().isSet()) {
            o.setImportTime(DBLong.of(System.currentTimeMillis() / 1000L));
        }
        // Gives an order without a unique id a generated one before it is written, so the relation
        // step below has an id to key on.
        if (o.getUniqueId().isEmpty()) {
            o.setUniqueId(DBString.of(CoreOrderService.generateUniqueId()));
        }
        // -1 means no existing row, which makes the orders write an INSERT; otherwise it is an
        // UPDATE of this key.
        long repTrueId = -1L;
        if (o.getTrueId().isSet()) { // if PK is not set then no existing record available
            repTrueId = o.getTrueIdLong();
        }

        // The orders row is written only when it is new or has its own changes; child tables are
        // still saved either way.
        if (!o.getTrueId().isSet() || o.isDirtySpecific()) { // new or changed record
            PreparedStatement s = null;
            try {
                // The UPDATE has 32 SET placeholders, filled by order2db in the same column order.
                // The WHERE key is placeholder 33 and must be set before order2db, because
                // order2db executes the statement.
                if (repTrueId != -1L) {
                    String statement = "UPDATE orders SET subtotal=?, subtotal_currency=?, tax=?, tax_currency=?, shipping=?, shipping_currency=?, billedshipping=?, billedshipping_currency=?, total=?, total_currency=?, ordertime=?, shiptype=?, message=?, truestatus=?, numid=?, archived=?, editable=?, source=?, store_id=?, shipvia=?, shiptime=?, futureshiptime=?, importtime=?," +
                        "namespace=?, id=?, printed_at=?, issuemask=?, hold=?, node_id=?, readycloud_id=?, lock_node_id=?, unique_id=?";
                    s = c.prepareStatement(statement + " WHERE trueid=?");
                    s.setLong(33, repTrueId);
                } else {
                    // Same 32 columns in the same order as the UPDATE, so one order2db fills both
                    // statements.
                    s = c.prepareStatement("INSERT INTO orders(subtotal, subtotal_currency, tax, tax_currency, shipping, shipping_currency, billedshipping, billedshipping_currency, total, total_currency, ordertime, shiptype, message, truestatus, numid, archived, editable, source, store_id, shipvia, shiptime, futureshiptime, importtime, namespace, id, printed_at, issuemask, hold, node_id, readycloud_id, lock_node_id,unique_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                }
                order2db(o, s);
            } finally {
                Database.safeClose(s);
            }
        }

        // After an INSERT the key comes from order2db's generated-key read; after an UPDATE, or
        // when no write happened, it must equal the key the order already had.
        long newTrue = o.getTrueIdLong();
        if (repTrueId != -1L && newTrue != repTrueId) {
            throw new AssertionError("Update generated new PK: " + newTrue + ", " + repTrueId); // unexpected behavior
        }
        repTrueId = newTrue; // we've either updated or created new order, rep PK is guaranteed to be the matching PK

        // Stale alias rows are removed only when both the order and its relationships are dirty;
        // every current alias is then saved with the order's key.
        if (o.isDirtySpecific() && o.hasDirtyRelationship()) {
            OrderAliasPeer.getInstance().removeAliasesInOrderExcept(c, repTrueId, o.getAliasesBag());
        }
        for (OrderAlias alias : o.getAliasesBag()) {
            alias.setTrueid(DBLong.of(newTrue));
            OrderAliasPeer.getInstance().save(c, alias);
        }

        // Each address slot must hold the matching address type, or an IllegalArgumentException
        // stops the save before the address rows are touched.
        Preconditions.checkArgument(
            OrderAddress.SHIPPING_ADDRESS_TYPE.equals(o.getShippingAddress().getType()),
            "incorrect shipping address type %s", o.getShippingAddress().getType()
        );
        Preconditions.checkArgument(
            OrderAddress.BILLING_ADDRESS_TYPE.equals(o.getBillingAddress().getType()),
            "incorrect billing address type %s", o.getBillingAddress().getType()
        );
        Preconditions.checkArgument(
            OrderAddress.FROM_ADDRESS_TYPE.equals(o.getFromAddress().getType()),
            "incorrect from address type %s", o.getFromAddress().getType()
        );

        // Fixed order: shipping, billing, from. The same array serves as the keep-list for removal
        // and as the set to save.
        OrderAddress[] addresses = { o.getShippingAddress(), o.getBillingAddress(), o.getFromAddress() };

        if (o.isDirtySpecific() && o.hasDirtyRelationship()) {
            OrderAddressPeer.getInstance().removeAddressesInOrderExcept(c, repTrueId, Arrays.asList(addresses));
        }
        for (OrderAddress address : addresses) {
            address.setTrueid(DBLong.of(newTrue));
            OrderAddressPeer.getInstance().save(c, address);
        }
        // Works on a copy of the custom fields, which is used both as the keep-list and for
        // saving.
        ImmutableCollection<OrderCustomField> orderCustomFields = o.getCustomFieldsCopy();
        if (o.isDirtySpecific() && o.hasDirtyRelationship()) {
            OrderCustomFieldPeer.getInstance().removeCustomFieldsInOrderExcept(c, newTrue, orderCustomFields);
        }
        for (OrderCustomField cf : orderCustomFields) {
            cf.setTrueid(DBLong.of(newTrue));
            OrderCustomFieldPeer.getInstance().save(c, cf);
        }
        
        // Unlike the other child tables, relations are reconciled on every save: rows for this
        // unique id that are not among the current child relations are removed, then each child
        // relation is saved.
        if (!o.getUniqueId().isEmpty()) {
            OrderRelationPeer.getInstance().removeEntriesForUniqueIdExcept(c, o.getUniqueId().toString(), o.getChildRelations());
            for (OrderRelation r : o.getChildRelations()) {
                OrderRelationPeer.getInstance().save(c, r);
            }
        }

        // A renumbered box forces every box row of the order to be deleted and its box custom
        // fields to be cleared; the boxes that were not renumbered are collected as the exception
        // list for that custom-field clear.
        boolean forceClear = false;
        boolean forceClearCustomFields = false;
        Bag<OrderBox> notRenumberedBoxes = new Bag<>();

        if (o.isDirtySpecific()) {
            for (OrderBox b : o.getBoxesBag()) {
                if (b.isRenumbered()) {
                    forceClear = true;
                    forceClearCustomFields = true;
                } else {
                    notRenumberedBoxes.add(b);
                }
            }
            // Without renumbering, stale boxes are removed only when relationships are dirty; with
            // renumbering, an empty keep-list removes all of them.
            if (!forceClear) {
                if (o.hasDirtyRelationship()) {
                    OrderBoxPeer.getInstance().removeBoxesInOrderExcept(c, newTrue, o.getBoxesBag());
                }
            } else {
                OrderBoxPeer.getInstance().removeBoxesInOrderExcept(c, newTrue, new Bag<OrderBox>());
            }

            if (!forceClearCustomFields) {
                // Defaults to one more than the current box count, so a failed count query forces
                // the clear. For example, 3 boxes give a default of 4 and 3 < 4 clears; a stored
                // count of 5 also clears, while a stored count of 3 does not.
                long oldBoxCount = o.getBoxesBag().size() + 1L;
                try {
                    oldBoxCount = OrderBoxPeer.count(newTrue);
                } catch (SQLException e) {
                    log.error("Failed to get box count.", e);
                }
                if (o.getBoxesBag().size() < oldBoxCount) {
                    forceClearCustomFields = true;
                }
            }

            if (forceClearCustomFields) {
                OrderBoxCustomFieldPeer.getInstance().removeAllCustomFieldsInBoxesExcept(c, newTrue, notRenumberedBoxes);
            }
        }

        // Boxes are saved from the highest index down to 0. A null slot at any index stops the
        // save with an AssertionError.
        for (int b = o.getBoxes().length - 1; b >= 0; b--) {
            OrderBox thisBox = o.getBox(b);
            if (thisBox == null) {
                throw new AssertionError("Unsaved order has incorrect box numbering"); // something wrong with data
            }
            OrderBoxShipOptions bso = thisBox.getOptions();
            bso.setTrueid(DBLong.of(newTrue));
            // A box's ship options must carry the same box number as the box itself.
            Preconditions.checkArgument(
                bso.getBoxNumber().equals(thisBox.getBoxNumber()),
                "options box number expected to match its box but is %s vs %s",
                bso.getBoxNumber(), thisBox.getBoxNumber()
            );
            // Stale options, box custom fields and items are removed per box only when that box
            // and its relationships are dirty.
            if (thisBox.isDirtySpecific() && thisBox.hasDirtyRelationship()) {
                OrderBoxShipOptionsPeer.getInstance().removeShipOptionsInBoxExcept(c, newTrue,
                        thisBox.getBoxNumber().intValue(), Arrays.asList(bso));
            }
            OrderBoxShipOptionsPeer.getInstance().save(c, bso);
            ImmutableCollection<OrderBoxCustomField> boxCustomFields = thisBox.getCustomFieldsCopy();
            if (thisBox.isDirtySpecific() && thisBox.hasDirtyRelationship()) {
                OrderBoxCustomFieldPeer.getInstance().removeCustomFieldsInBoxExcept(c, newTrue,
                        thisBox.getBoxNumber().intValue(), boxCustomFields);
            }
            for (OrderBoxCustomField cf : boxCustomFields) {
                cf.setTrueid(DBLong.of(newTrue));
                // Box custom fields take the order key and the enclosing box's number before
                // saving.
                cf.setBoxNumber(thisBox.getBoxNumber());
                OrderBoxCustomFieldPeer.getInstance().save(c, cf);
            }

            Bag<OrderItem> orderItems = thisBox.getItemsBag();
            if (thisBox.isDirtySpecific() && thisBox.hasDirtyRelationship()) {
                OrderItemPeer.getInstance().removeItemsInBoxExcept(c, newTrue, thisBox.getBoxNumber().intValue(), orderItems);
            }
            for (OrderItem item : orderItems) {
                item.setTrueid(DBLong.of(newTrue));
                OrderItemPeer.getInstance().save(c, item);
            }

            // The box row is saved after its options, custom fields and items.
            thisBox.setTrueid(DBLong.of(newTrue));
            // When the boxes or their custom fields were cleared above, force
            // the box to be dirty so that it is written out again.
            if (forceClear || forceClearCustomFields) {
                thisBox.setDirty(true);
            }
            OrderBoxPeer.getInstance().save(c, thisBox);
        }

        // One commit covers everything written on c during this save. The order is marked clean
        // only after the commit succeeds, so a failure leaves it dirty.
        c.commit();

        o.setDirty(false);
    }

    /**
     * Placeholders 1 to 10 are five amount/currency pairs. Each amount is filled at the odd index
     * and p then skips the currency slot, so subtotal is 1, tax 3, ship cost 5, billed shipping 7,
     * total 9, ordertime 11, and unique_id ends at 32.
     */
    private static void order2db(@NotNull Order o, @NotNull PreparedStatement s) throws SQLException {
        int p = 1;
        o.getSubTotal().fillIn(s, p++); p++; // skip subtotal_currency
        o.getTax().fillIn(s, p++); p++; // skip tax_currency
        o.getActualShipCost().fillIn(s, p++); p++;
        o.getBilledShipCost().fillIn(s, p++); p++;
        o.getTotal().fillIn(s, p++); p++;
        s.setLong(p++, o.getOrderDate());
        o.getShipType().fillIn(s, p++);
        o.getMessage().fillIn(s, p++);
        s.setInt(p++, o.getTrueStatus());
        o.getOrderNumberActual().fillIn(s, p++);
        // Boolean flags are stored as 1 or 0.
        s.setInt(p++, o.isArchived() ? 1 : 0);
        s.setInt(p++, o.isEditableEffective() ? 1 : 0);
        o.getSource().fillIn(s, p++);
        o.getStoreId().fillIn(s, p++);
        o.getShipVia().fillIn(s, p++);
        o.getShipTime().fillIn(s, p++);
        o.getFutureShipTime().fillIn(s, p++);
        o.getImportTime().fillIn(s, p++);
        DBString.of(o.getNamespace()).fillIn(s, p++);
        s.setString(p++, o.getId());
        o.getPrintDate().fillIn(s, p++);
        s.setInt(p++, o.getIssueMask());
        s.setInt(p++, o.isOnHold() ? 1 : 0);
        s.setString(p++, o.getNodeId());
        o.getReadyCloudId().fillIn(s, p++);
        s.setString(p++, o.getSoftLockNodeId());
        o.getUniqueId().fillIn(s, p++);
        // The statement runs here, so the caller must have bound any extra parameter, such as the
        // UPDATE's WHERE key, before calling.
        s.executeUpdate();

        // When the driver reports a generated key, it is read as an int and becomes the order's
        // trueid.
        ResultSet rs = s.getGeneratedKeys();
        try {
            if (rs.next()) {
                int i = rs.getInt(1);
                // On sqlite a zero key can come back even when no key was
                // generated, so a zero key is ignored there.
                if (!(Database.isSqlite() && i == 0)) {
                    o.setTrueId(DBInt.of(i));
                }
            }
        } finally {
            Database.safeClose(rs);
        }
    }

    /**
     * Opens and closes its own connection and rethrows any SQLException unchecked.
     */
    public static void deleteOrders(@NotNull long[] ids) {
        Connection c = null;
        try {
            c = Database.getInstance().getConnection();
            deleteOrders(c, ids);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to delete orders.", e);
        } finally {
            Database.safeClose(c);
        }
    }

    public static void deleteOrders(@NotNull Connection c, @NotNull long[] ids)
            throws SQLException {
        deleteOrdersByTrue(c, ids);
    }

    /**
     * Returns {distinct orders, distinct boxes} for orders whose truestatus has bit value 2 set
     * and bit value 1 clear, for example 2 or 6 but not 3; the inner join on boxes leaves out
     * orders that have no boxes.
     */
    @NotNull
    public static int[] getToShipCounts() throws SQLException {
        Database db = Database.getInstance();
        Connection c = db.getConnection();
        Statement s = null;
        ResultSet rs = null;
        try {
            s = c.createStatement();
            rs = s.executeQuery("SELECT COUNT(DISTINCT orders.trueid),COUNT(DISTINCT boxes.internalid) FROM orders, boxes WHERE orders.truestatus & 2 != 0 AND orders.truestatus & 1 = 0 AND orders.trueid = boxes.trueid");
            if (rs == null) {
                return new int[] { 0, 0 };
            }
            // An aggregate query without GROUP BY always returns exactly one row, so next() is not
            // checked.
            rs.next();
            return new int[] { rs.getInt(1), rs.getInt(2) };
        } finally {
            Database.safeClose(rs, s, c);
        }
    }

    /**
     * Each bulk entry point wraps the ids in its task subclass and hands it to executeTask, which
     * does nothing for an empty array; the callback is then never run.
     */
    public static void archive(OrderBuffer buffer, long[] ids, Runnable callback) {
        executeTask(new ArchiveOrdersTask(buffer, ids, callback));
    }

    public static void unarchive(OrderBuffer buffer, long[] ids, Runnable callback) {
        executeTask(new UnarchiveOrdersTask(buffer, ids, callback));
    }

    public static void putOnHold(OrderBuffer buffer, long[] ids, Runnable callback) {
        executeTask(new HoldOrdersTask(buffer, ids, callback));
    }

    public static void releaseHold(OrderBuffer buffer, long[] ids, Runnable callback) {
        executeTask(new ReleaseHeldOrdersTasks(buffer, ids, callback));
    }

    public static void lockSoft(@NotNull OrderBuffer buffer, @NotNull long[] ids, @Nullable Runnable callback) {
        // Locks the orders to this node's id; unlockSoft passes null, which selects the unlock
        // query instead.
        executeTask(new SoftLockOrdersTask(NetworkManager.getNodeId(), buffer, ids, callback));
    }
    public static void unlockSoft(@NotNull OrderBuffer buffer, @NotNull long[] ids, @Nullable Runnable callback) {
        executeTask(new SoftLockOrdersTask(null, buffer, ids, callback));
    }

    /**
     * Bumps each order's revision in orders_rev and marks the live copy dirty.
     */
    public static void forceOrdersReadyCloudUpload(OrderBuffer buffer, long[] ids, Runnable callback) {
        executeTask(new ForceOrdersReadyCloudUploadTask(buffer, ids, callback));
    }

    // a non-null node id locks the order and also takes it out of archive and hold
    public static void lockSoft(@NotNull Order order, @Nullable String nodeId) {
        // A null node id only clears the lock; the archive and hold flags are left unchanged.
        setOrderSoftLockId(order, nodeId);
        if (nodeId != null) {
            order.setArchived(false);
            order.setOnHold(false);
        }
    }

    /**
     * Locks the order to this node's own id.
     */
    public void lockSoft(@NotNull Order order) {
        lockSoft(order, NetworkManager.getNodeId());
    }

    /**
     * Archiving also clears the soft lock, matching the SQL in ArchiveOrdersTask, which sets
     * lock_node_id to NULL.
     */
    public void archive(@NotNull Order order) {
        order.setArchived(true);
        setOrderSoftLockId(order, null);
    }

    /**
     * Putting an order on hold also clears the soft lock, matching the SQL in HoldOrdersTask.
     */
    public void putOnHold(@NotNull Order order) {
        order.setOnHold(true);
        setOrderSoftLockId(order, null);
    }

    /**
     * Sets the lock holder and raises the order's lock-changed flag together, so every lock change
     * goes through this one path.
     */
    private static void setOrderSoftLockId(@NotNull Order order, @Nullable String nodeId) {
        order.setSoftLockNodeId(nodeId);
        order.setLockNodeIdChanged(true);
    }

    /**
     * Applies one flag change to many orders: update() changes the buffered copy, and sql, whose
     * single parameter is the trueid, changes the stored row.
     */
    private abstract static class UpdateOrdersTask
            extends BackgroundTask {

        @NotNull
        private final OrderBuffer buffer;
        @NotNull
        protected final long[] ids;
        @Nullable
        private final Runnable callback;
        @Nullable
        private final SearchSet orderFilter;
        @NotNull
        private final String sql;

        /**
         * Index of the id being processed; getWorkDone reports it as progress.
         */
        protected int step;

        public UpdateOrdersTask(@Nullable String taskName,
                                @NotNull OrderBuffer buffer,
                                @NotNull long[] ids,
                                @Nullable SearchSet orderFilter,
                                @NotNull String sql,
                                @Nullable Runnable callback) {

            super(taskName);
            this.buffer = Preconditions.checkNotNull(buffer);
            this.ids = Preconditions.checkNotNull(ids);
            this.callback = callback;
            this.orderFilter = orderFilter;
            this.sql = Preconditions.checkNotNull(sql);
        }

        protected abstract void update(Order order);

        @Nullable
        @Override
        public Object call() throws Exception {
            // The local ids shadow the field. Only the hold task passes a filter, which narrows
            // the ids through the buffer before any work.
            long[] ids = (orderFilter != null) ? buffer.filterOrders(this.ids, orderFilter) : this.ids;
            try {

                Database db = Database.getInstance();
                // One connection and one statement serve every id. Each order is committed on its
                // own, so orders already done stay updated if a later one fails.
                Connection c = db.getConnection();
                PreparedStatement ps = null;
                try {
                    ps = c.prepareStatement(sql);
                    boolean haveClients = false;
                    for (step = 0; step < ids.length; ++ step) {
                        // On a server, whether client nodes are connected is rechecked at steps 0,
                        // 50, 100 and so on.
                        if (Application.isServer() && step % 50 == 0) {
                            // we use this as a heuristic to determine whether to speed up or slow down
                            // the actual work see below
                            haveClients = NetworkManager.getSharedNetworkManager().getClientNodes().size() > 0;
                        }

                        long start = System.currentTimeMillis();
                        // The tape lock is held while the order is changed and written, and is
                        // released in the finally block even on continue or failure.
                        Order liveOrder = buffer.getTapeLock(ids[step]);
                        try {
                            if (liveOrder != null) {
                                update(liveOrder);
                                // A buffered order that update() left clean needs no SQL; the
                                // continue also skips the throttling sleep. Orders not in the
                                // buffer always get the SQL.
                                if (!liveOrder.isDirty()) continue;
                            }
                            // The parameter is bound as an int cast of the id.
                            ps.setInt(1, (int)ids[step]);
                            ps.executeUpdate();
                            c.commit();
                        } finally {
                            buffer.safeReleaseTapeLock(ids[step]);
                        }
                        // Throttling: with no clients the task sleeps 1 ms; with clients it sleeps
                        // one tenth of the step's time, at least 1 ms and at most 100. For
                        // example, 5 ms gives 1, 250 ms gives 25, 2000 ms gives 100.
                        if (!haveClients) {
                            Thread.sleep(1);
                        } else {
                            long dt = System.currentTimeMillis() - start;
                            Thread.sleep((dt < 10) ? 1 : Math.min(100, dt / 10));
                        }
                    }
                } finally {
                    Database.safeClose(ps, c);
                }
            } catch (SQLException e) {
                // Only SQLException is caught here; after it is reported the callback still runs.
                // An InterruptedException from the sleeps propagates out of call and skips the
                // callback.
                log.error(e, e);
                Application.getSharedApplication().displayErrorDialog("Order update failed.", false);
            }

            if (callback != null) callback.run();
            return null;
        }

        @Override
        public long getTotalWork() {
            // Counts the ids as given, before the filter is applied.
            return this.ids.length;
        }

        public long getWorkDone() {
            return this.step;
        }

        @Override
        @NotNull
        public String getWorkTask() {
            return "Updating orders...";
        }
    }

    private static class ArchiveOrdersTask
            extends UpdateOrdersTask {

        public ArchiveOrdersTask(OrderBuffer buffer, long[] ids, Runnable callback) {
            // The SQL and archive(Order) both set archived and clear lock_node_id, keeping the
            // stored row and the buffered copy in step.
            super("Archive Orders", buffer, ids, null, "UPDATE orders SET archived=1, lock_node_id=NULL WHERE trueid=?", callback);
        }

        @Override
        protected void update(@NotNull Order o) {
            OrderPeer.getInstance().archive(o);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            // While ids remain the text shows progress; once step reaches the total it shows the
            // refresh message.
            if (step < getTotalWork()) {
                return String.format("Archived order %d out of %d...", getWorkDone(), getTotalWork());
            } else {
                return "Refreshing order list...";
            }
        }
    }

    private static class UnarchiveOrdersTask
            extends UpdateOrdersTask {

        public UnarchiveOrdersTask(OrderBuffer buffer, long[] ids, Runnable callback) {
            // Unarchiving touches only the archived flag; any soft lock stays.
            super("Unarchive Orders", buffer, ids, null, "UPDATE orders SET archived=0 WHERE trueid=?", callback);
        }

        @Override
        protected void update(@NotNull Order o) {
            o.setArchived(false);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            if (step < getTotalWork()) {
                return String.format("Unarchived order %d out of %d...", getWorkDone(), getTotalWork());
            } else {
                return "Refreshing order list...";
            }
        }
    }

    private static class HoldOrdersTask
            extends UpdateOrdersTask {

        public HoldOrdersTask(OrderBuffer buffer, long[] ids, Runnable callback) {
            // Only not-shipped orders are put on hold; the SQL and putOnHold both also clear the
            // soft lock.
            super("Hold Orders", buffer, ids, OrderBuffer.SEARCH_SET_NOT_SHIPPED, "UPDATE orders SET hold=1, lock_node_id=NULL WHERE trueid=?", callback);
        }

        @Override
        protected void update(@NotNull Order o) {
            OrderPeer.getInstance().putOnHold(o);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            if (step < getTotalWork()) {
                return String.format("Put order %d out of %d on hold...", getWorkDone(), getTotalWork());
            } else {
                return "Refreshing order list...";
            }
        }
    }

    private static class ReleaseHeldOrdersTasks
            extends UpdateOrdersTask {

        public ReleaseHeldOrdersTasks(OrderBuffer buffer, long[] ids, Runnable callback) {
            // Releasing a hold clears only the hold flag.
            super("Release Held Orders", buffer, ids, null, "UPDATE orders SET hold=0 WHERE trueid=?", callback);
        }

        @Override
        protected void update(@NotNull Order o) {
            o.setOnHold(false);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            if (step < getTotalWork()) {
                return String.format("Released order %d out of %d from hold...", getWorkDone(), getTotalWork());
            } else {
                return "Refreshing order list...";
            }
        }
    }

    private static class SoftLockOrdersTask
            extends UpdateOrdersTask {

        /**
         * The lock query writes the node id into the SQL text and also clears archived and hold,
         * matching lockSoft(Order, String); the unlock query only nulls the lock.
         */
        private static final String lockOrderQuery = "UPDATE orders SET lock_node_id='%s', archived=0, hold=0 WHERE trueid=?";
        private static final String unlockOrderQuery = "UPDATE orders SET lock_node_id=NULL WHERE trueid=?";

        @Nullable
        private final String nodeId;

        public SoftLockOrdersTask(@Nullable String nodeId, @NotNull OrderBuffer buffer, @NotNull long[] ids, @Nullable Runnable callback) {
            // Java requires the super call first, so the SQL is built before the node id length
            // check runs; any non-null id that is not 10 characters long is rejected.
            super("Lock Orders", buffer, ids, null, (nodeId != null) ? String.format(lockOrderQuery, nodeId) : unlockOrderQuery, callback);
            if (nodeId != null && nodeId.length() != 10) {
                throw new IllegalArgumentException("Node IDs must be exactly 10 characters.");
            }
            this.nodeId = nodeId;
        }

        @Override
        protected void update(@NotNull Order o) {
            OrderPeer.lockSoft(o, nodeId);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            if (step < getTotalWork()) {
                return String.format("Soft locked order %d out of %d...", getWorkDone(), getTotalWork());
            } else {
                return "Refreshing order list...";
            }
        }
    }

    private static class ForceOrdersReadyCloudUploadTask
            extends UpdateOrdersTask {

        public ForceOrdersReadyCloudUploadTask(OrderBuffer buffer, long[] ids, Runnable callback) {
            // Increments the revision row in orders_rev rather than changing a column of orders.
            super("Force Orders Ready Cloud upload", buffer, ids, null, "UPDATE orders_rev SET revision=revision+1 WHERE trueid=?", callback);
        }

        @Override
        protected void update(@NotNull Order o) {
            // Marking the live order dirty makes the dirty check in call always run the revision
            // bump for it.
            o.setDirty(true);
        }

        @Override
        @NotNull
        public String getWorkTask() {
            if (step < getTotalWork()) {
                return String.format("Prepared order %d to upload out of %d", getWorkDone(), getTotalWork());
            } else {
                return "Preparing orders to upload...";
            }
        }
    }

    private static void executeTask(@NotNull UpdateOrdersTask task) {
        if (task.ids.length == 0) return;

        // Large tasks get a modal progress dialog; small ones report through the activity display.
        if (task.ids.length > PROGRESS_DIALOG_THRESHOLD) {
            TaskProgressDialog.execute(task);
        } else {
            ActivityDisplayTaskProgress.execute(task);
        }
    }

    /**
     * One connection serves the whole collection, but each order commits on its own, so orders
     * saved before a failure stay saved; an OrdersExist from one order stops the loop.
     */
    public static void saveCollection(@NotNull OrderCollection collection)
            throws OrdersExist {
        Connection c = null;
        try {
            c = Database.getInstance().getConnection();

            for (Iterator i = collection.iterator(); i.hasNext();) {
                Order o = (Order) i.next();
                saveOrder(c, o);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        } finally {
            Database.safeClose(c);
        }
    }

    /**
     * Saves without posting the save notifications; opens and closes its own connection.
     */
    public static long saveOrderSilently(@NotNull Order order) throws OrdersExist {
        Connection c = null;
        try {
            c = Database.getInstance().getConnection();
            return getInstance().saveOrderSilently(c, order);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        } finally {
            Database.safeClose(c);
        }
    }

    public long saveOrderSilently(@NotNull Connection c, @NotNull Order order) throws OrdersExist {
        try {
            syncDirectOrderNow(c, order);
        } catch (SQLException e) {
            // A duplicate-key failure becomes OrdersExist; any other SQL failure is rethrown
            // unchecked.
            throwOrderExistsIfDuplicate(c, order, e);

            throw new RuntimeException("Database access error.", e);
        }

        return order.getTrueIdLong();
    }

    private static void throwOrderExistsIfDuplicate(
        Connection c, Order order, SQLException e
    ) throws OrdersExist {
       // Either unique-key collision, namespace plus id or unique_id plus namespace, counts as an
       // existing order.
       if (!isIdNameSpaceCollision(e) && !isUniqueIdNameSpaceCollision(e)) return;
       throw new OrdersExist();
    }

    private static boolean isIdNameSpaceCollision(SQLException e) {
        String msg = e.getMessage();
        // Matches the SQLite wording and the MySQL wording for this key; matches() must match the
        // whole message.
        return msg.contains("columns namespace, id are not unique") || 
            msg.matches("Duplicate entry .* for key 'index_namespace_id'");
    }

    private static boolean isUniqueIdNameSpaceCollision(SQLException e) {
        String msg = e.getMessage();
        return msg.contains("columns unique_id, namespace are not unique") || 
            msg.matches("Duplicate entry .* for key 'orders_unique_id_idx'");
    }

    public static long saveOrder(@NotNull Order order) throws OrdersExist {
        Connection c = null;
        try {
            c = Database.getInstance().getConnection();
            return saveOrder(c, order);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        } finally {
            Database.safeClose(c);
        }
    }

    /**
     * Notifications are posted only after saveOrderSilently returns; both OrdersExist and wrapped
     * SQL errors propagate before any notification.
     */
    public static long saveOrder(@NotNull Connection c, @NotNull Order order) throws OrdersExist {
        getInstance().saveOrderSilently(c, order);
        getInstance().notifyDidSaveOrder(order);
        return order.getTrueIdLong();
    }
    
    /**
     * Each notification carries a one-element array holding the saved key. Any-namespace is always
     * posted, then either default or shadow, and finally a network notification with a light
     * description of the order.
     */
    public void notifyDidSaveOrder(@NotNull Order order) {
        long id = order.getTrueIdLong();

        NotificationCenter.defaultCenter().postNotification("NewOrdersInAnyNamespaceNotification", new long[] { id });
        if (order.isDefaultNamespace()) {
            NotificationCenter.defaultCenter().postNotification("NewOrdersInDefaultNamespaceNotification", new long[] { id });
        } else {
            NotificationCenter.defaultCenter().postNotification("NewOrdersInShadowNamespaceNotification", new long[] { id });
        }
        NotificationCenter.defaultCenter().postNetworkNotification("OrderDidSaveNotification", new LightOrderDescription(order));
    }
    
    @Nullable
    public Order lookupByUniqueId(@NotNull String uniqueId) {
        try {
            // LIMIT 1 takes a single match; when no row matches, the handler's null is returned to
            // the caller as null.
            Long orderTrueId = Database.getQueryRunner().query(
                "SELECT trueid FROM orders WHERE unique_id = ? LIMIT 1",
                new LongScalarHandler(),
                uniqueId
            );
            // The order comes from the shared OrderBuffer by primary key, not straight from this
            // query.
            return orderTrueId != null ? 
                OrderBuffer.getInstance().getOrderByPK(orderTrueId) : null;
        } catch (SQLException e) {
            log.error(e, e);
            // A SQL failure during lookup is logged and turned into an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * One prepared DELETE per table, all keyed by trueid. Every id is added to each batch and
     * everything is committed together; an empty array still commits and posts nothing.
     */
    private static void deleteOrdersByTrue(@NotNull Connection c, @NotNull long[] trueList) throws SQLException {
        PreparedStatement aliasDeleter = null;
        PreparedStatement addressDeleter = null;
        PreparedStatement itemsDeleter = null;
        PreparedStatement boxesDeleter = null;
        PreparedStatement box_custom_fieldsDeleter = null;
        PreparedStatement box_optionsDeleter = null;
        PreparedStatement custom_fieldsDeleter = null;
        PreparedStatement ordersDeleter = null;
        PreparedStatement ordersRevisionDeleter = null;

        try {
            aliasDeleter = c.prepareStatement("DELETE FROM aliases WHERE trueid=?");
            addressDeleter = c.prepareStatement("DELETE FROM addresses WHERE trueid=?");
            itemsDeleter = c.prepareStatement("DELETE FROM items WHERE trueid=?");
            boxesDeleter = c.prepareStatement("DELETE FROM boxes WHERE trueid=?");
            box_custom_fieldsDeleter = c.prepareStatement("DELETE FROM box_custom_fields WHERE trueid=?");
            box_optionsDeleter = c.prepareStatement("DELETE FROM box_options WHERE trueid=?");
            custom_fieldsDeleter = c.prepareStatement("DELETE FROM custom_fields WHERE trueid=?");
            ordersDeleter = c.prepareStatement("DELETE FROM orders WHERE trueid=?");
            ordersRevisionDeleter = c.prepareStatement("DELETE FROM orders_rev WHERE trueid=?");

            int batched = 0;

            for (long aTrueId : trueList) {
                if (batched > BATCH_DELETE_SIZE) {
                    aliasDeleter.executeBatch();
                    addressDeleter.executeBatch();
                    itemsDeleter.executeBatch();
                    boxesDeleter.executeBatch();
                    box_optionsDeleter.executeBatch();
                    box_custom_fieldsDeleter.executeBatch();
                    custom_fieldsDeleter.executeBatch();
                    ordersDeleter.executeBatch();
                }

                aliasDeleter.setLong(1, aTrueId);
                aliasDeleter.addBatch();

                addressDeleter.setLong(1, aTrueId);
                addressDeleter.addBatch();

                itemsDeleter.setLong(1, aTrueId);
                itemsDeleter.addBatch();

                boxesDeleter.setLong(1, aTrueId);
                boxesDeleter.addBatch();

                box_optionsDeleter.setLong(1, aTrueId);
                box_optionsDeleter.addBatch();

                box_custom_fieldsDeleter.setLong(1, aTrueId);
                box_custom_fieldsDeleter.addBatch();

                custom_fieldsDeleter.setLong(1, aTrueId);
                custom_fieldsDeleter.addBatch();

                ordersDeleter.setLong(1, aTrueId);
                ordersDeleter.addBatch();

                ordersRevisionDeleter.setLong(1, aTrueId);
                ordersRevisionDeleter.addBatch();

                ++batched;
            }

            // The final flush runs the child tables first, then orders_rev, and orders last.
            aliasDeleter.executeBatch();
            addressDeleter.executeBatch();
            itemsDeleter.executeBatch();
            boxesDeleter.executeBatch();
            box_optionsDeleter.executeBatch();
            box_custom_fieldsDeleter.executeBatch();
            custom_fieldsDeleter.executeBatch();
            ordersRevisionDeleter.executeBatch();
            ordersDeleter.executeBatch();

            c.commit();

        } finally {
            Database.safeClose(aliasDeleter, addressDeleter, itemsDeleter, boxesDeleter, box_custom_fieldsDeleter, box_optionsDeleter, custom_fieldsDeleter, ordersDeleter, ordersRevisionDeleter);
        }

        // Network delete notifications go out one per id, and only after the commit succeeded.
        for (long trueId : trueList) {
            NotificationCenter.defaultCenter().postNetworkNotification("OrderDidDeleteNotification", trueId);
        }
    }

    /**
     * Holds the single peer; getInstance sets it on first use.
     */
    private static OrderPeer instance;

}
