package com.selsavio.orders;

import com.google.common.collect.ImmutableList;
import com.selsavio.cordage.orders.InvalidOrderData;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderAlias;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxCustomField;
import com.selsavio.cordage.orders.OrderBoxShipOptions;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.db.UnknownDatabase;
import com.selsavio.model.OrderPeer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A OrderCollection that gets populated from the database.
 *
 */
public class DatabaseOrderCollection extends OrderCollection {
    private final static Logger trace = Logger.getLogger("trace");

    public static final int CHANGE_UNKNOWN = 0;
    public static final int CHANGE_USER_SAVE = 1;
    public static final int CHANGE_ORDERS_SHIPPED = 2;
    public static final int CHANGE_ORDERS_IMPORTED = 3;
    public static final int CHANGE_ORDERS_UPDATED = 4;

    /**
     * Default number of orders loaded by simpleDataVerification.
     */
    private static final int DEFAULT_VERIFY_NUMBER = 3;

    private ArrayList<NamespaceAndId> namespaceAndIdList;

    private int unitsSaved = 0;

    public DatabaseOrderCollection() throws SQLException, UnknownDatabase {
        super();
    }

    /**
     * Throws a UnknownDatabase exception if the database
     * is an unknown version.
     *
     * @throws SQLException on any SQL errors.
     * @throws UnknownDatabase if we find a different version
     *  of a database than we expect or an error retrieving the version.
     */
    private void checkDatabaseVersion() throws SQLException, UnknownDatabase {
        Connection c = null;
        Statement s = null;
        ResultSet rs = null;
        try {
            c = Database.getInstance().getConnection();
            s = c.createStatement();
            rs = s.executeQuery("SELECT value FROM config WHERE name='dbversion'");
            if (!rs.next())
                throw new UnknownDatabase("No version string found.");
            String dbv = rs.getString("value");
            // Only SMDB1.4 is accepted; older and unknown versions both throw.
            if (dbv.equals("SMDB1.1"))
                throw new UnknownDatabase("You have an old SelsaVio database.");
            else if (dbv.equals("SMDB1.2"))
                throw new UnknownDatabase("You have an old SelsaVio database.");
            else if (dbv.equals("SMDB1.3"))
                throw new UnknownDatabase("You have an old SelsaVio database.");
            else if (dbv.equals("SMDB1.4"))
                ; // Current DB
            else
                throw new UnknownDatabase("Unknown database type: "+dbv+".");
        } finally {
            Database.safeClose(rs, s, c);
        }
    }

    /**
     * Fills this collection with the orders from our search results.
     *
     * @param c Database connection to use. Closed by caller.
     * @param ss Search to fill this collection with. The table used MUST be orders
     *  as we depend on some table aliases coming through.
     * @param replace if we actually replace anything with database data if we already have this order.
     * @throws SQLException
     * @throws InvalidOrderData
     */
    public void populate(@NotNull Connection c, @NotNull final SearchSet ss, boolean replace) throws SQLException, InvalidOrderData {
        SearchIterator si = null;
        ResultSet rs = null;
        try {
            // The column list depends on the search's table being orders, and also reads
            // unprefixed columns from it.
            si = ss.executeQuery(c, "SELECT DISTINCT orders.trueid, orders.namespace, orders.id, subtotal, " +
                "subtotal_currency, tax, tax_currency, numid, shipping, shipping_currency, billedshipping, billedshipping_currency,"+
                "total, total_currency, ordertime, importtime, shiptime, futureshiptime, shiptype, message,"+
                "truestatus, archived, editable, source, store_id, shipvia, printed_at, issuemask, hold, node_id, readycloud_id, lock_node_id, unique_id");
            // Collect the orders in a list until everything has loaded and they are ready to be added
            ArrayList<Order> newOrders = new ArrayList<>(1);
            while ((rs = si.next()) != null) {
                Order o = new Order();
                o.setNamespace(rs.getString("namespace"));
                o.setId(rs.getString("id"));
                o.setTrueId(DBInt.of(rs, "trueid"));
                o.setTax(DBMoney.of(rs, "tax"));
                o.setSubTotal(DBMoney.of(rs, "subtotal"));
                o.setTotal(DBMoney.of(rs, "total"));
                o.setActualShipCost(DBMoney.of(rs, "shipping"));
                o.setBilledShipCost(DBMoney.of(rs, "billedshipping"));
                o.setOrderDate(rs.getLong("ordertime"));
                o.setImportTime(DBLong.of(rs, "importtime"));
                o.setShipTime(DBLong.of(rs, "shiptime"));
                o.setFutureShipTime(DBLong.of(rs, "futureshiptime"));
                o.setShipType(DBString.of(rs, "shiptype"));
                o.setMessage(DBString.of(rs, "message"));
                o.setShipVia(DBString.of(rs,"shipvia"));
                o.setOrderNumber(DBLong.of(rs, "numid"));
                o.setArchived(rs.getInt("archived") != 0);
                o.setEditable(rs.getInt("editable") != 0);
                o.setTrueStatus(rs.getInt("truestatus"));
                o.setSource(DBString.of(rs, "source"));
                o.setStoreId(DBString.of(rs, "store_id"));
                o.setPrintDate(DBDate.of(rs, "printed_at"));
                o.setIssueMask(rs.getInt("issuemask"));
                o.setOnHold(rs.getInt("hold") != 0);
                o.setNodeId(rs.getString("node_id"));
                o.setReadyCloudId(DBLong.of(rs, "readycloud_id"));
                o.setSoftLockNodeId(rs.getString("lock_node_id"));
                o.setUniqueId(DBString.of(rs, "unique_id"));
                newOrders.add(o);
            }

            // The row cursor is closed before the per-order queries, which reuse the same
            // connection.
            Database.safeClose(rs, si);
            for (Order o : newOrders) {
                OrderAlias[] aliases = OrderAliasPeer.getInstance().loadAliases(c,new SearchSet("aliases", "trueid=" + o.getTrueIdLong()));
                o.setAliases(aliases);
            }

            for (Order o : newOrders) {
                // Use the indvidual address peer to load addresses for each of these orders.
                final OrderAddress[] addresses = OrderAddressPeer.getInstance().loadAddresses(c,
                        new SearchSet("addresses", "trueid=" + o.getTrueIdLong()));
                for (OrderAddress address : addresses) {
                    final DBString addressType = address.getType();
                    if (addressType.equals(OrderAddress.SHIPPING_ADDRESS_TYPE)) {
                        o.setShippingAddress(address);
                    } else if (addressType.equals(OrderAddress.BILLING_ADDRESS_TYPE)) {
                        o.setBillingAddress(address);
                    } else if (addressType.equals(OrderAddress.FROM_ADDRESS_TYPE)) {
                        o.setFromAddress(address);
                    } else
                        throw new InvalidOrderData("Unknown address field found.");
                }
                // Load the boxes
                final OrderBox[] boxes = OrderBoxPeer.getInstance().loadOrderBoxes(c,new SearchSet("boxes", "trueid=" + o.getTrueIdLong()));
                for (OrderBox box : boxes)
                    o.addBox(box, false);
                // Load the custom fields
                final SearchSet ss2 = new SearchSet("custom_fields", "trueid=" + o.getTrueIdLong());
                List<OrderCustomField> cfs = OrderCustomFieldPeer.getInstance().loadCustomFields(c, ss2);
                o.setCustomFields(cfs);
            }

            // Now load the OrderItems
            for (Order o : newOrders) {
                for (OrderBox b : o.getBoxes()) {
                    final SearchSet ssO = new SearchSet("box_options",
                            "trueid=" + o.getTrueIdLong() + " AND boxnumber=" + b.getBoxNumber());
                    OrderBoxShipOptions[] options = OrderBoxShipOptionsPeer.getInstance().loadBoxShipOptions(c, ssO);
                    // Only the first options row is used when several match a box.
                    if (options.length > 0)
                        b.setOptions(options[0]);
                    // Box Custom Fields
                    final SearchSet ss2 = new SearchSet("box_custom_fields",
                            "trueid=" + o.getTrueIdLong() + " AND boxnumber=" + b.getBoxNumber());
                    final OrderBoxCustomField[] cfs = OrderBoxCustomFieldPeer.getInstance().loadCustomFields(c, ss2);
                    b.setCustomFields(ImmutableList.copyOf(cfs));

                    final SearchSet ssItems = new SearchSet("items",
                            "trueid=" + o.getTrueIdLong() + " AND boxnumber=" + b.getBoxNumber());
                    OrderItem[] items = OrderItemPeer.getInstance().loadItems(c, ssItems);
                    for (OrderItem item : items)
                        b.addItem(item);
                }
            }

            for (Order o : newOrders) {
                // Orders with an empty unique id get no relations loaded.
                if (o.getUniqueId().isEmpty())
                    continue;

                // Load both relations by uniqueId.
                List<OrderRelation> children = OrderRelationPeer.getInstance().query("from_unique_id = ?", o.getUniqueId().toString());
                o.addChildRelations(children);
                // At most one parent relation is kept.
                List<OrderRelation> parentRelations = OrderRelationPeer.getInstance().query("to_unique_id = ? LIMIT 1", o.getUniqueId().toString());
                if (parentRelations.size() > 0)
                    o.setParentRelation(parentRelations.get(0));
            }

            // if we got here without an exception, we are sure its safe to add everything
            for (Order o : newOrders) {
                int index = this.indexOfId(o.getId());
                // Matching is by id, not trueid; an existing order is kept unless replace is set.
                if (index == -1)
                    addOrder(o);
                else {
                    if (replace)
                        set(index, o);
                }
                // Mark the order and all subobjects as in sync.
                o.setDirtyRecursive(false);
            }

        } finally {
            Database.safeClose(rs, si);
        }
    }

    /**
     * Save the orders in this collection using numerical
     * ids. Throws an exception if any order without a trueid
     * already exists in the database.
     */
    public void trueSave() throws SQLException, OrdersExist {
        // Reset first, so after an exception it counts only the orders already saved.
        unitsSaved = 0;
        if (size() == 0)
            return;
        Connection c = Database.getInstance().getConnection();
        try {
            ArrayList<Long> duplicateTrueIds = findCollisions(c);
            // Any collision aborts the save before anything is written.
            if (duplicateTrueIds.size() > 0) {
                throw new OrdersExist();
            }

            Iterator<Order> i = iterator();
            while (i.hasNext()) {
                OrderPeer.trueSave(c, i.next());
                unitsSaved++;
            }
        } finally {
            Database.safeClose(c);
        }

    }

    /**
     * Finds orders in this OrderCollection that already exist in the database.
     * @param c the database connection to query.
     * @return the trueids of the existing database orders.
     */
    @NotNull
    private ArrayList<Long> findCollisions(@NotNull Connection c) throws SQLException {
        final ArrayList<Long> duplicateTrueIds = new ArrayList<Long>();
        this.namespaceAndIdList = new ArrayList<NamespaceAndId>();
        PreparedStatement fs = null;
        ResultSet rs = null;
        try {
            // See if any of the orders have an order number we already have in the database.
            for (Order o : this) {
                // Orders that already have a trueid are not checked for collisions.
                if (o.getTrueId().isSet())
                    continue;
                if (fs == null) {
                    fs = c.prepareStatement("SELECT trueid, namespace, id FROM orders WHERE namespace=? AND id=?");
                }
                fs.setString(1, o.getNamespace());
                fs.setString(2, o.getId());
                rs = fs.executeQuery();
                if (rs.next()) {
                    duplicateTrueIds.add(rs.getLong("trueid"));
                    // namespaceAndIdList is rebuilt on each call and holds the colliding
                    // namespace/id pairs.
                    namespaceAndIdList.add(new NamespaceAndId(o.getNamespace(), o.getId()));
                    trace.info("Found " + o.getId() + " in " + Debug.dump(duplicateTrueIds));
                }
                // The cursor is closed for every order, so only the last one is left for the
                // finally block.
                rs.close();
            }
        } finally {
            Database.safeClose(rs, fs);
        }
        return duplicateTrueIds;
    }

    /**
     * Attempts to load 3 orders from our database.
     *
     * @throws SQLException on SQL errors.
     * @throws UnknownDatabase if you do not have database
     *  expected entries found.
     *
     * @throws OrdersExist on attempting to save existing
     *  orders.
     */
    public static void simpleDataVerification() throws SQLException,
                UnknownDatabase, OrdersExist, InvalidOrderData {
        simpleDataVerification(DEFAULT_VERIFY_NUMBER);
    }

    private static void simpleDataVerification(int numberToTest) throws
            SQLException, UnknownDatabase, OrdersExist, InvalidOrderData {
        final DatabaseOrderCollection m = new DatabaseOrderCollection();
        m.checkDatabaseVersion();
        // A copy of the shared search set is used, so setting the limit leaves the shared one
        // unchanged.
        SearchSet ss = OrderBuffer.SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		ss.setLimit(numberToTest);

        Connection c = Database.getInstance().getConnection();
        try {
            // Loads orders only to prove they parse; nothing is kept.
            m.populate(c, ss, true);
        } finally {
            Database.safeClose(c);
        }

    }

    /**
     * Populates orders by their trueids.
     *
     * @param c database connection to use for populating.
     * @param trueids Trueids to look up. Cannot be null.
     */
    public void populateByPK(@NotNull Connection c, @NotNull long[] trueids) throws SQLException, OrdersExist, InvalidOrderData {
        // With trueids {5, 9} the condition becomes orders.trueid IN (5,9). An empty array yields
        // IN (), which SQL rejects.
        String query = "orders.trueid IN (" +
            CoreUtil.join(trueids, ",") + ")";

        SearchSet ss = new SearchSet("orders", query);
        // Orders already in the collection are kept rather than replaced.
        populate(c, ss, false);
    }

}
