package com.selsavio.model;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.db.Database;
import com.selsavio.db.LongScalarHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Peer for OrderRevision rows, which are joined to orders by trueid; entries are never saved
 * through this peer, only their sync column is updated.
 */
public class OrderRevisionPeer extends DatabaseModelEntryPeer<OrderRevision> {	
	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(OrderRevisionPeer.class);

	@SuppressWarnings("unused")
	private final static Logger trace = Logger.getLogger("trace");
	
	@Nullable
	private static OrderRevisionPeer instance = null;

	public OrderRevisionPeer() {
		super(OrderRevision.META);
	}
	
	
	/**
	 * Lazily creates the shared instance; not synchronized, so two threads calling at once may
	 * each build one. The result is never null after this call.
	 */
	@Nullable
	public static OrderRevisionPeer getInstance() {
		if (instance == null) {
			instance = new OrderRevisionPeer();
		}
		return instance;
	}

	@Override
	@NotNull
	public OrderRevision create() { return new OrderRevision(); }
	
	/**
	 * Method <code>getChangedOrderIdsInNamespace</code> returns a list of order revisions whose revision is ahead of their sync value.
	 * 
	 * Relative role: Synchronization.
	 *
	 * @param count - an <code>int</code> value
	 * @param aNamespace - a <code>String</code> value
	 * @return a <code>List</code> value
	 * @exception SQLException if an error occurs
	 */
	public List<OrderRevision> getChangedOrderIdsInNamespace(int count, String aNamespace) throws SQLException {
		QueryRunner runner = Database.getQueryRunner();
		// The namespace filter needs the join with orders, since orders_rev has no namespace of
		// its own. A row counts as changed while revision exceeds sync. count is appended as text,
		// so a negative value yields an invalid LIMIT clause.
		String query = 
			"SELECT " + getInstance().getSelectResultColumns() + " FROM orders,orders_rev " +
			"WHERE orders.trueid=orders_rev.trueid " +
			"AND orders.namespace=? " +
			"AND orders_rev.revision > orders_rev.sync " +
			"LIMIT " + count;
		
		return (List<OrderRevision>) runner.query(query, new DatabaseModelEntryPeer.DatabaseModelListHandler(), aNamespace);
	}

	/**
	 * Method <code>count</code> returns a count of orders in namespace aNamespace whose revision is ahead of their sync value.
	 *
	 * @param aNamespace - a <code>String</code> value
	 * @return a <code>long</code> value
	 * @exception SQLException if an error occurs
	 */
	public static long count(String aNamespace) throws SQLException {
		QueryRunner runner = Database.getQueryRunner();
		// Uses the same join and changed-row condition as getChangedOrderIdsInNamespace, so the
		// two agree on what counts as changed.
		String query = "SELECT COUNT(*) FROM orders,orders_rev " +
					   "WHERE orders.trueid=orders_rev.trueid " +
					   "AND orders.namespace=? " +
					   "AND orders_rev.revision > orders_rev.sync";

		return runner.query(query, new LongScalarHandler(), aNamespace);
	}

	/**
	 * Method <code>getOrdersRevisions</code> returns a list of orders revision entries for orders having id listed in orderId list and also checks order's namespace.
	 *
	 * @param orderId - a <code>List</code> value
	 * @param aNamespace - a <code>String</code> value
	 * @return a <code>List</code> value
	 * @exception SQLException if an error occurs
	 */
	@NotNull
	public List<OrderRevision> getOrdersRevisions(@NotNull List<Long> orderId, @NotNull String aNamespace) throws SQLException {
		QueryRunner runner = Database.getQueryRunner();
		// Ids are joined into the SQL text, e.g. [4, 9] becomes "in (4,9)". An empty list yields
		// "in ()", which is not valid SQL, so callers should pass at least one id.
		String ids = CoreUtil.join(orderId, ",");
		String query = "SELECT " + getInstance().getSelectResultColumns() + " FROM orders,orders_rev " +
					   "WHERE orders.trueid=orders_rev.trueid " +
					   "AND orders.namespace=? " +
					   "AND orders_rev.trueid in (" + ids + ")";
		
		return (List<OrderRevision>) runner.query(query, new DatabaseModelEntryPeer.DatabaseModelListHandler(), aNamespace);
	}

	/**
	 * Method <code>clearChangedStatus</code> sets the sync field to the revision value for all orders with given orderId list.
	 *
	 * @param orderId - a <code>List</code> value
	 * @param aNamespace - a <code>String</code> value
	 * @exception SQLException if an error occurs
	 */
	public void clearChangedStatus(@NotNull List<Long> orderId, @NotNull String aNamespace) throws SQLException {
		String ids = CoreUtil.join(orderId, ",");
		// aNamespace is not used here; rows are matched by trueid alone. The same empty-list rule
		// applies as for getOrdersRevisions.
		String query = "UPDATE orders_rev SET sync=revision WHERE trueid in (" + ids +")";
		
		Database.getQueryRunner().update(query);
	}

	
	/**
	 * Method <code>clearChangedStatus</code> sets the sync field to the version of each given order revision.
	 *
	 * @param revisionsToUpdate - a <code>List</code> value
	 * @exception SQLException if an error occurs
	 */
	public void clearChangedStatus(@NotNull List<OrderRevision> revisionsToUpdate) throws SQLException {
		// All updates share one connection and are committed together after the loop. If any
		// update throws, nothing is committed and the connection is still closed.
		QueryRunner qr = new QueryRunner();

		Connection c = Database.getInstance().getConnection();

		try {
			for (OrderRevision revision : revisionsToUpdate) {
				DBLong version = revision.getVersion();
				String query = "UPDATE orders_rev SET sync=? WHERE trueid=?";
				
				// An unset version writes 0 as sync, and an unset trueid targets trueid 0.
				qr.update(c, query, new Object[] {version.longValue(0L), revision.getTrueId().longValue(0L)});
	
				// the order sync has changed, so we want to mark the entry as dirty,
				// and then reset the dirty status so as to keep the revision semantic:	
				boolean wasDirty = revision.isDirtySpecific();
				revision.setSync(version); // dirty it.
				
				if (!wasDirty) {
					revision.setDirty(false); // undirty it if it wasn't dirty before.
				}
			}
			
			c.commit();
		} finally {
			Database.safeClose(c);
		}
	}

	@Override
	public void save(@NotNull Connection c, @NotNull OrderRevision j) throws SQLException {
		// Rows are written only by the sync updates above.
		throw new UnsupportedOperationException("OrderRevision objects can't be saved directly.");
	}
}
