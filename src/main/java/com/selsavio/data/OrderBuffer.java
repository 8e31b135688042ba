package com.selsavio.data;

import com.google.common.base.Preconditions;
import com.selsavio.autoimport.TaskFactory;
import com.selsavio.autoimport.TaskScheduler;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.Database;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderSearchSet;
import com.selsavio.orders.OrdersExist;
import com.selsavio.orders.SearchSet;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.SUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * OrderBuffer implements:
 * <ol>
 *   <li> A cache, in order to increase performance.  When an order is buffered,
 *   subsequent calls to getOrderByPK will return the previously buffered order.</li>
 *   <li> An exclusive locking system, in order to prevent multithreaded writing
 *   of the same order.</li>
 *   <li> A guarantee that there can only be one instance of an object associated
 *   with a database row at a time.  This is done in conjunction with the locking
 *   system.</li>
 *   <li> An enforcement that all modifications to buffered orders remain in the
 *   buffer and get saved when released.  This is enforced via Order.setBuffer()
 *   and by checking in releaseOrderLock().</li>
 *   <li> A shield for the rest of the system from the underlying database.</li>
 * </ol>
 * 
 * 
 * The locking system is managed with these rules:
 * <ul>
 *   <li> An order may only be in one of these states, listed from weakest to
 *   strongest: unloaded, buffered, locked.  unloaded implies the order has
 *   not been loaded into memory, but does not necessarily imply the order
 *   exists in the database.  Use orderExistsWithId to determine if there
 *   actually is a row in the database.  buffered implies it is available
 *   for locking, but has not been locked.  locked implies that it
 *   is currently in a locked state.
 *   </li>
 *   <li> tryGetOrderLock() may be called at any time for any order.  If
 *   the order is currently locked and the lock is held by a different
 *   thread, it will return false.  If the order was previously unloaded
 *   it will be buffered.  If the order is locked and the lock is held
 *   by the current thread, it will return true.  getAndLockOrderByPk has
 *   the same effect, except it never fails; it waits until it can get
 *   a lock.</li>
 *   
 *   <li> The lock must be owned by the locking thread.  In other words, a
 *   thread must not call tryGetOrderLock() and then hand the locked order
 *   to another thread for processing.  Picture it like synchronized
 *   blocks.  If you call getAndLockOrderByPk() inside a method, you
 *   must release the lock before returning from that method.
 *   Incorrect use of the lock could lead to a deadlock.
 *   </li>
 * </ul>
 * 
 * 
 * Usage
 * 
 * OrderBuffer should be used any time an order is needed.  When an operator
 * desires to modify an order, lock it:
 * <pre>
 * Order order = OrderBuffer.getInstance().getAndLockOrder(1234);
 * // Do whatever
 * OrderBuffer.getInstance().releaseOrderLock(order);
 * </pre>
 * 
 * Note that the order will NOT be saved until the lock is released.
 * If you wish to make many serial modifications to an entire result set of
 * orders, do something like:
 * <pre>
 * long[] trueids = OrderBuffer.getInstance().getOrderIds(SEARCH_SET);
 * for (long id : trueids) {
 *   Order order = OrderBuffer.getInstance().getAndLockOrder(id);
 *   try {
 *     // Do whatever
 *   } finally {
 *     OrderBuffer.getInstance().releaseOrderLock(order);
 *   }
 * }
 * </pre>
 */
public class OrderBuffer extends CoreOrderBuffer{
	private static Logger log = Logger.getLogger(OrderBuffer.class);

	/** Trace logger. */
	private static final Logger trace = Logger.getLogger("trace");

	private static final java.util.Timer timer = new java.util.Timer(true);
	
	/**
	 * A OrderSearchSet that always returns every record in the orders table,
	 * regardless of namespace.
	 *
	 * This search set ignores archive status.
	 */
	public static final OrderSearchSet SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES =
		new OrderSearchSet("1");

	/**
	 * An order search set that always returns orders which are global (ex
	 * no namespace).
	 *
	 * This search set ignores the archive status.
	 */
	public static final OrderSearchSet SEARCH_SET_ALL_ORDERS =
		new OrderSearchSet("(namespace = '')");

	/**
	 * An OrderSearchSet that returns every order that is not archived and is
	 * global (namespace is blank).
	 */
	public static final OrderSearchSet SEARCH_SET_ALL_ORDERS_UNARCHIVED =
		new OrderSearchSet(String.format("(archived = %d) AND %s",
			0, "(namespace = '')"));

    /**
     * This matches global orders with shipped bit 1 set and archived = 0.
     */
    public static final OrderSearchSet SEARCH_SET_SHIPPED_UNARCHIVED =
        new OrderSearchSet(String.format(
            "(truestatus & %d != 0) AND (archived = %d) AND (namespace = '')",
            1, 0));

    /** Matches all orders marked 'To Ship'. */
	public static final OrderSearchSet SEARCH_SET_TOSHIP =
		new OrderSearchSet(String.format(
			"(truestatus & %d != 0) AND (namespace = '')", 2));

	/** Matches all orders marked 'Shipped'. */
	public static final OrderSearchSet SEARCH_SET_SHIPPED =
		new OrderSearchSet(String.format(
			"(truestatus & %d != 0) AND (namespace = '')",
			1));

	/** Negation of SEARCH_SET_SHIPPED. */
	public static final OrderSearchSet SEARCH_SET_NOT_SHIPPED =
		new OrderSearchSet(String.format(
			"(truestatus & %d = 0) AND (namespace = '')",
			1));

	/** Intersection of SEARCH_SET_TOSHIP and SEARCH_SET_NOT_SHIPPED. */
	public static final OrderSearchSet SEARCH_SET_TO_SHIP_NOT_SHIPPED =
		new OrderSearchSet(String.format(
			"(truestatus & %d != 0) AND (truestatus & %d = 0) AND (namespace = '')",
			2, 1));

	/** Matches every order which has been archived. */
	public static final OrderSearchSet SEARCH_SET_ALL_ORDERS_ARCHIVED =
		new OrderSearchSet(String.format(
			"(archived = %d) AND %s",
			1, "(namespace = '')"));

	/**
	 * Negation of the union of SEARCH_SET_TOSHIP and
	 * SEARCH_SET_SHIPPED.
	 */
	public static final OrderSearchSet SEARCH_SET_NOT_SHIPPED_NOT_TO_SHIP =
			new OrderSearchSet(String.format(
				"(truestatus & %d = 0) AND (namespace = '')",
				3));

	/**
	 * This matches global orders that are not shipped and have hold = 1.
	 */
	public static final OrderSearchSet SEARCH_SET_ALL_ON_HOLD =
			new OrderSearchSet(String.format(
				"(truestatus & %d = 0) AND (hold = %d) AND" +
				"(namespace = '')",
				1, 1));

	/**
	 * Maximum number of attempts when saving an order as a copy.
	 */
	public static final int MAX_COPIES = 5000;

	/**
	 * @return An array containing trueIds of every order that is in the orders
	 *      table, is global (namespace is blank), and is not archived.
	 */
	@NotNull
	public static long[] unarchivedOrders() {
		return getInstance().getOrderIds(SEARCH_SET_ALL_ORDERS_UNARCHIVED);
	}

	/** @return An array of trueids of every global shipped order */
	@NotNull
	public static long[] shippedOrders() {
		return getInstance().getOrderIds(SEARCH_SET_SHIPPED);
	}

	/**
	 * This class is thrown by invalidateCacheForOrderByPK and
	 * verifyInvalidateCacheForOrderPreconditions if they attempt
	 * to flush a locked order.
	 *
	 * This exception *is* sometimes ignored, since it typically indicates
	 * a concurrency collision that is acceptable, in that there are no
	 * unsaved changes.
	 */
	public class OrderLockedException extends Throwable { }

	/**
	 * When doing a memory usage dictated garbage collect, this represents
	 * the minimum number of orders that are kept in the live buffer.
	 */
	protected static int DROP_MINIMUM_SIZE = 50;

	/**
	 * When doing a memory usage dictated garbage collect, this represents
	 * the memory usage that must be exceeded in order to trigger a
	 * collection.
	 */
	protected static float DROP_MEMORY_THRESHOLD = 0.4f;

	/**
	 * When doing a memory usage dictated garbage collect, this represents
	 * the size of the buffer which will trigger a collection without
	 * checking for memory usage thresholds.
	 */
	protected static float DROP_MAXIMUM_SIZE = 1000;

	/**
	 * When doing a memory usage dictated garbage collect, this represents
	 * the maximum number of orders that will be collected in one pass.
	 */
	protected static int STEP_SIZE = 300;

    /**
     * Garbage collect steps that are smaller than this step size will be
     * skipped.
     */
    protected static int STEP_MINIMUM = 15;

	/**
	 * Delay between garbage collection passes.
	 */
	protected static int GC_DELAY = 1000;

	/**
	 * An internal buffer for the most recently buffered set of live orders.
	 * Orders are dropped from this cache and added to softCachedOrders.
	 */
	@NotNull
	private final LinkedHashMap<Long, Order> liveOrderCollection;

	/**
	 * A soft reference buffer of unlocked orders that can be collected
	 * by the Java garbage collector.
	 */
	@NotNull
	private final ReferenceMap softCachedOrders;

	/**
	 * A list of orders that are currently being loaded.
	 */
	@NotNull
	private final HashMap<Long, Boolean> ordersLoading;

	/**
	 * Locks associated with orders by trueid.  The locks persist
	 * after the order is pruned.
	 */
	@NotNull
	private final HashMap<Long, ReentrantLock> orderLocks;

    private final ReentrantLock insertLock = new ReentrantLock();

	/** A counter that is incremented when an order is flushed */
	private long flushedOrderCount;

	/** A counter that is incremented by every cache hit. */
	private long cacheHits;

	/** A counter that is incremented by every cache miss. */
	private long cacheMisses;

	/** A singleton instance, only one is allowed to exist */
	@Nullable
	protected static volatile OrderBuffer instance = null;

	/** Fast existence queries for orders */
	@NotNull
	OrderFastExistsQuerys orderFastExistsQuerys =
			OrderFastExistsQuerys.getInstance();

    @NotNull
    final TaskScheduler taskScheduler;

    private static final ThreadLocal<Connection> batchMode = new ThreadLocal<Connection>();

	/**
	 * The OrderBuffer does not permit two orders with the same ID to exist
	 * simultaneously due to how locking works.  This exception is thrown
	 * if such an operation is attempted.
	 */
	@SuppressWarnings("serial")
	private class AlreadyBufferedException extends Exception { }

	/**
	 * A singleton pattern, please use {@link #getInstance()} to reference the
	 * instance rather than this constructor.
	 */
	protected OrderBuffer() {
		// The third argument true makes the map access-ordered, so iteration starts at the least
		// recently used order. dropCachedOrders relies on that order to evict the oldest entries
		// first.
		liveOrderCollection =
			new LinkedHashMap<Long, Order>(DROP_MINIMUM_SIZE , 0.75f, true);

		// The default ReferenceMap holds its values through soft references, so dropped orders can
		// be reclaimed by the JVM under memory pressure but are revived on a later lookup while
		// they survive.
		softCachedOrders = new ReferenceMap();
		orderLocks = new HashMap<Long, ReentrantLock>();
		ordersLoading = new HashMap<Long, Boolean>();
		NotificationCenter.defaultCenter().addObserver(
				this, "handleOrderDidChange", "OrderDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this,
				"handleDatabaseWillTerminate",
				"DatabaseWillTerminateNotification", null);
        // The scheduler takes the buffer explicitly, so the task factory can build a fresh
        // collection task for each scheduled run.
        taskScheduler = createGarbageCollectorScheduler(this);
        taskScheduler.schedule(GC_DELAY);
	}

	/**
	 * Closes the order buffer.  This method is called from destroy().
	 * Ideally this method is the last method called on the order buffer.
	 */
	private synchronized void dispose() {
        taskScheduler.cancel();
		orderFastExistsQuerys.close();
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	/**
	 * The buffer should be closed before finalize is ever called, rendering
	 * this method technically unnecessary.  This method is written as a
	 * fallback in case something goes horribly wrong.
	 */
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		orderFastExistsQuerys.close();
		super.finalize();
	}

    @NotNull
    private static TaskScheduler createGarbageCollectorScheduler(@NotNull final OrderBuffer buffer) {
        Preconditions.checkNotNull(buffer, "buffer");
        return new TaskScheduler(timer, new TaskFactory() {
            @Override
            @NotNull
            public Task createTask() {
                return OrderBuffer.createGarbageCollectionTask(buffer);
            }
        });
    }

    @NotNull
    protected static BackgroundTask createGarbageCollectionTask(
            @NotNull final OrderBuffer buffer) {
        Preconditions.checkNotNull(buffer, "buffer");
        return new BackgroundTask("OrderBuffer Garbage Collector") {
            @Override
            @Nullable
            public Object call() throws Exception {
                // A cancelled task acknowledges the cancel and returns without touching the
                // buffer.
                if (isCancelling()) {
                    acknowledgeCancel();
                    return null;
                }
                // The periodic task is not urgent. It drops orders only above the size limit or
                // memory threshold.
                buffer.manageMemoryUsage(DROP_MINIMUM_SIZE, false);
                return null;
            }
            @Override
            public boolean isCancelAllowed() {
                return true;
            }
        }.setQuietThreshold(GC_DELAY * 2);
    }

	/**
	 * Handles a notification that an order has been changed (or refreshed).
	 * In response to this notification, an order is conditionally
	 * invalidated, which means it may be unbuffered.  An order may only
	 * be unbuffered if and only if it is not locked and does not have
	 * any unsaved changes.
	 *
	 * @param aNotification An OrderDidChangeNotification.  The object of this
	 *      notification will contain a Long that represents the
	 *      true_id of the modified order.
	 */
	@CallbackTarget
	public void handleOrderDidChange(
			@NotNull Notification aNotification) {
		// Only notifications from other nodes invalidate the cache. A local change already lives
		// in the buffered object.
		if (aNotification.isLocal()) {
			return;
		}
		try {
			// A locked order is left buffered, and the remote change is only logged.
			invalidateCacheForOrderByPK((Long) aNotification.getObject());
		} catch (OrderLockedException e) {
			log.warn("Locked order was changed by another node.");
		}
	}

	/**
	 * Handles a notification that the database is about to terminate.
	 * Closes db resources.
	 */
	@CallbackTarget
	public void handleDatabaseWillTerminate() {
		orderFastExistsQuerys.close();
	}

	/** @return The singleton instance of OrderBuffer. */
	@NotNull
	public static OrderBuffer getInstance() {
		// The instance is checked twice, without and then with the class lock, so only one
		// OrderBuffer is ever constructed.
		if (instance == null) {
			synchronized (OrderBuffer.class) {
				if (instance == null) {
					instance = new OrderBuffer();
				}
			}
		}
		return instance;
	}

	/**
	 * Disposes the instance but does not recreate it.  This method should
	 * only be called when shutting down the program.
	 */
	public static synchronized void destroy() {
		if (instance != null) {
			instance.dispose();
		}
		// destroy does not recreate the instance. A later getInstance call builds a new buffer.
		instance = null;
	}

    /**
     * This is a wrapper method that call {@link OrderPeer#selectPKsDbAware(Connection, SearchSet)}
     * with appropriate connection.
     *
     * @param searchSet
     *                A search query with a 'FROM' clause
     * @return All trueids of orders for a given statement
     */
    @NotNull
    public long[] getOrderIds(@NotNull SearchSet searchSet) {
        Preconditions.checkNotNull(searchSet);
        Connection c=null;
        try {
            c = getThreadConnection();
            return OrderPeer.selectPKsDbAware(c, searchSet);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        }
        finally {
            returnThreadConnection(c);
        }
    }

    /**
     * This is a wrapper method that call {@link OrderPeer#selectPKsSortedByRelations(Connection, OrderSearchSet)}
     * with appropriate connection.
     *
     * @param searchSet
     *                A search query with a 'FROM' clause
     * @return trueids of orders for given statement sorted by their relations
     */
    @NotNull
    public long[] getOrderIdsSortedByRelations(@NotNull OrderSearchSet searchSet) {
        Preconditions.checkNotNull(searchSet);
        Connection c=null;
        try {
            c = getThreadConnection();
            return OrderPeer.selectPKsSortedByRelations(c, searchSet);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        }
        finally {
            returnThreadConnection(c);
        }
    }


	/**
	 * If an order with the specified true_id exists, this method will
	 * return an Order object constructed from it.  This method will
	 * return the live object if the specifed order is already buffered
	 * in memory.  Use getAndLockOrderByPk to obtain a locked order
	 * for modification.
	 * @param trueid The true_id of the order to retrieve.
	 * @return The order object, null if none exist.
	 */
    @Override
	@Nullable
	public Order getOrderByPK(long trueid) {
		if (trueid < 0) {
			return null;
		}
		ArrayList<Order> rs = getOrdersByPK(new long[] {trueid});
		if (rs.size() < 1) {
			return null;
		}
		return rs.get(0);
	}

	/**
	 * If the given order is already buffered, returns true
	 * @param trueid TrueId of the Order to look for in the Order Buffer
	 * @return true if LiveOrderCollection contains trueid, false otherwise
	 */
	public boolean isLoadedOrderByPK(long trueid) {
		return  liveOrderCollection.containsKey(trueid);
	}

	/**
	 * @param id TrueId of the Order to retrieve
	 * @return The desired Order object from the in-memory cache or soft cache,
	 *      if it exists, otherwise null.
	 */
	@Nullable
	private synchronized Order getOrderFromHardOrSoftCache(Long id) {
		if (liveOrderCollection.containsKey(id)) {
			return liveOrderCollection.get(id);
		}
		Order softOrder = (Order) softCachedOrders.get(id);
		if (softOrder != null) {
			try {
				// An order found in the soft cache goes back into the live map so it counts as
				// recently used again. Because this runs under the monitor and the live map was
				// just checked, AlreadyBufferedException cannot occur here.
				buffer(softOrder);
				return softOrder;
			} catch (AlreadyBufferedException e) {
				throw new RuntimeException("Unbuffered order rebuffered within synchronized block.", e);
			}
		}

		return null;
	}

	/**
	 * This method is similar to getOrderByPK, but retrieves any number
	 * of orders and returns an ArrayList of objects.  Orders that are not
	 * cached are loaded from the database.  getAndLockOrderByPk
	 * or getAndLockOrder should probably be used for most purposes.
	 * @param trueids The true_ids of the orders to retrieve.
	 * @return A list of the desired Order objects, likely out of sequence,
	 *      that exist.  If an order does not exist, no object will be returned.
	 */
	@NotNull
	private ArrayList<Order> getOrdersByPK(@NotNull long[] trueids) {
		ArrayList<Order> result = new ArrayList<Order>();
		ArrayList<Long> needToLoad = new ArrayList<Long>();
		List<Order> allLoaded;
        Connection c;
		synchronized (this) {
			for (long id : trueids) {
				Order o = getOrderFromHardOrSoftCache(id);
				if (o != null) {
					cacheHits++;
					result.add(o);
				} else if (orderExistsWithTrueid(id)) {
					cacheMisses++;
					needToLoad.add(id);
				}
			}
			if (needToLoad.size() == 0) {
				return result;
			}
			// Memory is trimmed before loading, keeping at least as many entries as cache hits
			// were found. Because of the access-ordered map, those hits are the most recently used
			// entries, and the trim keeps them buffered.
			manageMemoryUsage(result.size(), true);
			boolean atLeastOne;
			// Loop until none of the requested ids is being loaded by another thread. The thread
			// that finishes a load calls notifyAll, which wakes this wait; after waking, anything
			// that loader buffered is taken from the cache, and the scan repeats for the rest.
			while (true) {
				atLeastOne = false;
				// Wait while another thread is loading any of the requested orders
				for (long id : needToLoad) {
					if (ordersLoading.containsKey(id)) {
						atLeastOne = true;
						try {
							// wait releases this object's monitor, which lets the loading thread
							// enter its second synchronized block and finish. An interrupt is
							// swallowed and the loop simply rechecks ordersLoading.
							wait();
						} catch (InterruptedException e) {
						}
						break;
					}
				}
				if (atLeastOne) {
					for (int i=0;i<needToLoad.size();i++) {
						long id = needToLoad.get(i);
						Order o = getOrderFromHardOrSoftCache(id);
						if (o != null) {
							cacheHits++;
							result.add(o);
							// Decrementing i after removal keeps the index on the element that
							// shifted into slot i, so no id is skipped.
							needToLoad.remove(i);
							i--;
						}
					}
					if (needToLoad.size() == 0) {
						return result;
					}
				}
				// Marking the ids as loading while still holding the monitor makes other callers
				// wait for this load instead of starting a duplicate one. That keeps the rule of
				// one Order object per row.
				if (!atLeastOne) {
					for (long id : needToLoad) {
						ordersLoading.put(id, true);
					}
					allLoaded = null;
					c=null;
					break;
				}
			}
		}
		// The database read runs outside the monitor, so other threads can use the buffer while
		// this load is in progress.
		try {
            c = getThreadConnection();
            allLoaded = loadFromDatabase(c, CoreUtil.toLong(needToLoad));
		} catch (SQLException e) {
			throw new RuntimeException("Unable to access database.", e);
		}
		finally{
		    returnThreadConnection(c);
		    if (allLoaded == null) {
		        synchronized (this) {
		            for (long id : needToLoad) {
		                ordersLoading.remove(id);
		            }
		            this.notifyAll();
		        }
		    }
		}
		synchronized (this) {
			for (Order loaded : allLoaded) {
				long id = loaded.getTrueIdLong();
				// If another path buffered the same id while the load ran outside the monitor, the
				// copy already buffered is kept and the freshly loaded one is discarded, so only
				// one Order object exists per id.
				Order orderLoadedElsewhere = getOrderFromHardOrSoftCache(id);
				if (orderLoadedElsewhere != null) {
					result.add(orderLoadedElsewhere);
				} else {
					try {
						buffer(loaded);
					} catch (AlreadyBufferedException e) {
						throw new RuntimeException("Order buffered twice.", e);
					}
					result.add(loaded);
				}
				// ordersLoading is cleared only for ids that came back. Ids the database did not
				// return stay marked, so later requests for them wait until some other load
				// notifies.
				ordersLoading.remove(id);
			}
			this.notifyAll();
		}
		// The load notifications are posted after leaving the monitor, so observers that call back
		// into the buffer cannot deadlock against it.
		for (Order o : allLoaded) {
			NotificationCenter.defaultCenter().postNotification(
				"OrderDidLoadNotification", o);
		}
		return result;
	}

	/**
	 * Load an order from the data storage.  This method will not consult
	 * the buffer.
	 * @param c
	 * @param needToLoad The true_ids of the orders to retrieve.
	 * @return A list of the desired Order objects, likely out of sequence,
	 *      that exist.  If an order does not exist, no object will be returned.
	 */
	protected List<Order> loadFromDatabase(Connection c, @NotNull long[] needToLoad) {
		try {
            return OrderPeer.getInstance().loadEntries(c, needToLoad);
		} catch (SQLException e) {
			throw new RuntimeException("Database access error.", e);
		}
	}

	/**
	 * Unconditionally loads an order from the database.  This order is not
	 * buffered nor tracked by the buffer.  Note that a second order may
	 * exist with the same ID as any order returned by this method.  Only
	 * to be used in cases where the impact of this duplication is
	 * guaranteed to be zero.
	 *
	 * @param c
	 * @param trueid The true_id of the order to retrieve.
	 * @return The desired Order object if it exists, null otherwise.
	 */
	@Nullable
	protected Order forceLoadOrder(Connection c, long trueid) {
		try {
            return OrderPeer.getInstance().getEntryByPk(c, trueid);
		} catch (SQLException e) {
			throw new RuntimeException("Unable to access database.", e);
		}
	}

	/**
	 * Pushes an order into the buffer.  Note that this method only inserts
	 * an order into the buffer, it does not obtain a lock to the order.
	 * Call getAndLockOrderByPk after calling this method in order to ensure
	 * proper locking.  This method will only buffer orders that are not
	 * currently buffered.  To replace an existing buffered order under
	 * the same true_id as :o:, call rebuffer().
	 *
	 * @param o The order to buffer.
	 * @throws AlreadyBufferedException if the order is already buffered.
	 */
	private synchronized void buffer(@NotNull Order o)
			throws AlreadyBufferedException {
		if (liveOrderCollection.containsKey(o.getTrueIdLong())) {
			throw new AlreadyBufferedException();
		}
		rebuffer(o);
	}

	/**
	 * Pushes an order into the buffer.  This effectively just sets the
	 * order buffer on the live order and reloads it into the live
	 * order collection.  This method is NOT to be called in normal
	 * conditions; use buffer().
	 * @param o The order to buffer.
	 */
	private synchronized void rebuffer(@NotNull Order o) {
		o.setBuffer(this);
		long trueid = o.getTrueIdLong();
		liveOrderCollection.put(trueid, o);
		softCachedOrders.remove(trueid);
	}

	/**
	 * Un-caches (pushes to soft collection) unlocked and unchanged orders.
	 * This maintains the number of hard referenced orders in the buffer.
	 * Dropped orders will be in the soft cache, but will be revived if
	 * they are requested.
	 * @param keepTopX The minimum number of entries to keep buffered.
	 * @param urgent If true, orders keep being dropped while the buffer
	 *      is above its limits, even if memory usage is below the threshold.
	 */
	protected synchronized void manageMemoryUsage(int keepTopX, boolean urgent) {
		orderFastExistsQuerys.closeIfLifeOver();
		int minimum = Math.max(keepTopX, DROP_MINIMUM_SIZE);
		// Each pass drops up to STEP_SIZE orders while the map is above its floor. For example,
		// with minimum 50 and 1200 live orders, one pass drops min(300, 1150) = 300.
		while (liveOrderCollection.size() > minimum) {
			boolean memoryThreshold = isMemoryUsageAboveThreshold();
			// Nothing is dropped while memory is under the threshold and the map holds at most
			// DROP_MAXIMUM_SIZE orders.
			if (!memoryThreshold && liveOrderCollection.size() <= DROP_MAXIMUM_SIZE) {
				return;
			}
			int toDrop = Math.min(STEP_SIZE, liveOrderCollection.size() - minimum);
			// Steps smaller than STEP_MINIMUM are skipped. For example, with 60 live orders and a
			// minimum of 50, toDrop is 10, so nothing is dropped.
			if (toDrop < STEP_MINIMUM) {
				return;
			}
			dropCachedOrders(toDrop);

			// When memory is fine, a non-urgent call does a single pass. An urgent call or high
			// memory keeps looping, and high memory also requests a collection before the next
			// threshold check.
			if (!memoryThreshold && !urgent) {
				return;
			}
			if (memoryThreshold) {
				System.gc();
			}
		}
	}

	/**
	 * This method unbuffers a specific order, assuming that it is *not*
	 * locked and has not been changed.  This method should only be used
	 * with extreme care, it is only useful for situations where an order
	 * is known to be modified outside of the buffer and the current
	 * version is extremely undesirable.
	 * @param trueid The ID of the order to invalidate.
	 * @return Whether an order was actually dropped.  If the order
	 *      requested was not already buffered, it is already in the
	 *      desired state and this method will return false.
	 */
	public synchronized boolean invalidateCacheForOrderByPK(long trueid)
			throws OrderLockedException {
		if (!liveOrderCollection.containsKey(trueid)) {
			return false;
		}
		Order o = liveOrderCollection.get(trueid);
		verifyInvalidateCacheForOrderPreconditions(o);
		liveOrderCollection.remove(trueid);
		softCachedOrders.remove(trueid);
		return true;
	}

	/**
	 * This method verifies that an order can be safely invalidated
	 * from the cache.  The order must not be locked or dirty.
	 * @param o A cached order to validate.
	 * @throws OrderLockedException if the order is currently locked (even
	 *      by the local thread).
	 * @throws AssertionError if the order is dirty.
	 */
	@SuppressWarnings("null")
	protected synchronized void verifyInvalidateCacheForOrderPreconditions(
			@NotNull Order o)
			throws OrderLockedException {
		long trueid = o.getTrueIdLong();
		// Locks are never removed on release, so an entry existing in orderLocks does not mean the
		// order is locked; isLocked decides.
		if (orderLocks.containsKey(trueid)) {
			ReentrantLock lock = orderLocks.get(trueid);
			if (lock.isLocked()) {
				throw new OrderLockedException();
			}
		}
		if (o.isDirty()) {
			AssertionError ae = new AssertionError("Automatic order save failed.");
			trace.info("Order save failed for " + o + ", " + o.getTrueIdLong() + SUtility.join(o.getRevisionLog(), "\n"));
			throw ae;
		}
	}

	/**
	 * Drops a predetermined number of orders from the order buffer, assuming
	 * they are both unlocked and without changes.
	 * @param toDrop The maximum number of orders to drop in this batch.
	 */
	public synchronized void dropCachedOrders(int toDrop)
			throws AssertionError {
		Iterator<Order> i = liveOrderCollection.values().iterator();
		while (toDrop > 0 && i.hasNext()) {
			Order o = i.next();
			long trueid = o.getTrueIdLong();
			// Orders still being loaded are skipped, so an entry that getOrdersByPK is about to
			// hand out is not moved to the soft cache.
			if (ordersLoading.containsKey(trueid)) {
				continue;
			}
			try {
				verifyInvalidateCacheForOrderPreconditions(o);
			} catch (OrderLockedException e) {
				continue;
			}
			softCachedOrders.put(trueid, o);
			i.remove();
			toDrop--;
		}
	}

	/**
	 * @return whether the memory usage is above the threshold.
	 * @see #DROP_MEMORY_THRESHOLD
	 */
	private boolean isMemoryUsageAboveThreshold() {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		double partUsed = (double)(total - free) / max;
		return partUsed > DROP_MEMORY_THRESHOLD;
	}

	/**
	 * Determines if the given order is live in the buffer.  This is
	 * done by comparing the true_id to locate which order is
	 * buffered has that id (if any) and ensures that this order is
	 * also in the buffer.
	 * @param o The order to check.  Note orders attached to a buffer
	 *      but never saved will not exist.
	 * @return Whether o is buffered.
	 */
	private synchronized boolean isBuffered(@NotNull Order o) {
		return o.getTrueId().isSet() &&
				liveOrderCollection.get(o.getTrueIdLong()) == o;
	}

	/**
	 * Scans the buffer for orders with unsaved changes.
	 * @return Whether any orders are dirty.
	 */
	public synchronized boolean isDirty() {
		for (Order o : liveOrderCollection.values()) {
			if (o.isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will obtain a lock for the order with
	 * the specified id and return an order object for the
	 * order.  This method will block while the order is
	 * locked.  The lock must be released using
	 * {@link #releaseOrderLock(Order)} to allow other threads
	 * to lock the order.
	 * The lock should be released even when errors occur.
	 * @param id True ID of the order to obtain the lock of.
	 * @return An order object or <code>null</code>
	 *      if no order with the specified ID could be loaded.
	 */
	@Nullable
	public Order getAndLockOrderByPk(long id) {
		// The lock is taken before loading, so no other thread can hold the same order for writing
		// while it is being fetched.
		ReentrantLock lock = lockAndGetOrderLockVirtual(id, false);
        Order o;
        try {
            o = getOrderByPK(id);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
        if (o == null) {
        	// The order could not be loaded, so the lock is released at once. Since no order is
        	// buffered under this id, the release can never save.
        	boolean didSave = releaseOrderLockVirtual(id, false);
        	if (didSave) {
        		throw new AssertionError(
        			"Unbuffered order was saved.");
        	}
        } else {
        	o.setLock(lock);
        }

        return o;
	}

	/**
	 * Tries to obtain an order lock on an Order already in the buffer.
	 *  If a lock could not be obtained, this method returns false
	 *  instead of waiting.
	 * @param o The Order on which to get the lock.  This order must
	 *      belong to this buffer, or an IllegalArgumentException
	 *      will be thrown.
	 * @return Whether locking was successful.
	 */
	public boolean tryGetOrderLock(@NotNull Order o) {
		if (o.getBuffer() != this) {
			throw new IllegalArgumentException("Order does not belong to this buffer.");
		}
		ReentrantLock lock = lockAndGetOrderLockVirtual(o.getTrueIdLong(), true);
		if (lock == null) {
			return false;
		}
		// When the caller's object is not the buffered one, the object already buffered under this
		// id stays. The lock is then released and false is returned, since the caller's object is
		// not the live instance.
		if (!isBuffered(o)) {
			try {
				buffer(o);
			} catch (AlreadyBufferedException e) {
				// A different object that has the same true_id
				// exists in the buffer.
				lock.unlock();
				return false;
			}
		}
		o.setLock(lock);
		return true;
	}

	/**
	 * Locks the lock-state for a specific order.
	 * @param trueid the true id of the lock to obtain.
	 * @param tryOnly if true, this method will abort if an order
	 *      cannot be locked.  Lock attempts are aborted by
	 *      returning null.  If false, this method waits for the lock.
	 */
	@Nullable
	private ReentrantLock lockAndGetOrderLockVirtual(
			Long trueid, boolean tryOnly) {
		ReentrantLock lock;
		synchronized (this) {
			// Locks are created on first use and kept after the order is dropped, so all threads
			// share one lock per id.
			if (!orderLocks.containsKey(trueid)) {
				orderLocks.put(trueid, new ReentrantLock(false));
			}
			lock = orderLocks.get(trueid);
		}
		// The wait for the lock happens outside the monitor. Waiting inside it would block every
		// buffer operation, including the release this thread is waiting for.
		if (tryOnly) {
			if (lock.tryLock()) {
				return lock;
			}
			return null;
		} else {
			lock.lock();
			return lock;
		}
	}

    public void releaseOrderLock(@Nullable Order o) {
        if (o == null) {
            return;
        }
        boolean didSave = false;
        synchronized (this) {
            // Only the instance that is currently live may be released, because
            // releaseOrderLockVirtual saves the live object for this id.
            if (!isBuffered(o)) {
                throw new IllegalArgumentException(
                        "Unable to unlock unbuffered order.");
            }
            didSave = this.releaseOrderLockVirtual(o.getTrueIdLong(), false);
        }
        // Notifications are posted outside the synchronized block.
        if (didSave) {
            NotificationCenter.defaultCenter().postNetworkNotification(
                    new Notification("OrderDidChangeNotification", o
                            .getTrueIdLong(), null));
        }
    }

    /**
     * Virtually releases an order lock.  If this is the last hold of the
     * lock and the buffered order is dirty, the order is either saved or
     * its dirty flag is cleared, and the order's lock reference is reset.
     *
     * @param trueid True ID of the order
     * @param clearDirty Signals that, rather than saving the order,
     *      the dirty flag should be cleared.  The dirty flag is cleared
     *      recursively, not just on the order in question.
     * @return Whether the order was saved.
     */
    private synchronized boolean releaseOrderLockVirtual(
                    Long trueid, boolean clearDirty) {
        boolean orderSaved = false;
        if (!orderLocks.containsKey(trueid)) {
            throw new IllegalArgumentException(
                            "Lock was never created for the specified order.");
        }
        ReentrantLock lock = orderLocks.get(trueid);
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                            "Current thread does not hold a lock.");
        }
        try {
            /*
             * Locks are tracked via a hold count, meaning that the lock
             * may be held up to n times before actually being released.
             * Only the final release saves or clears the order.
             */
            if (lock.getHoldCount() == 1) {
                Order o = liveOrderCollection.get(trueid);
                if (o == null || !o.isDirty()) {
                    if (o != null) {
                        o.setLock(null);
                    }
                } else {
                    try {
                        if (clearDirty) {
                            o.setDirtyRecursive(false);
                        } else {
                            // The save runs while the lock is still held, so no other thread can
                            // change the order until it is written.
                            syncDirectOrderNow(o);
                            flushedOrderCount++;
                            orderSaved = true;
                        }
                    } finally {
                        // The lock reference is cleared in a finally block, so a failed save still
                        // detaches the lock from the order before the lock itself is unlocked
                        // below.
                        o.setLock(null);
                    }
                }
            }
        } finally {
            // The unlock runs even when the save throws, so a database error cannot leave the
            // order locked for every other thread.
            lock.unlock();
        }
        return orderSaved;
    }

    /**
     * Saves the order using the thread connection.
     * @param o The order to save.
     */
    protected void syncDirectOrderNow(@NotNull Order o) {
        Connection c = null;
        try{
            c=getThreadConnection();
            OrderPeer.syncDirectOrderNow(c, o);
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        } finally{
            returnThreadConnection(c);
        }
    }

	/**
	 * Obtains a tape lock.  This method is unlike a normal order lock
	 * in a few ways:
	 * 
	 * 1) The order is not loaded; only an already buffered order is returned.
	 * 2) The order is never saved.
	 * 
	 * Future developers should take care in modifying this method.
	 */
	@Override
	@Nullable
	public Order getTapeLock(long trueid) {
		ReentrantLock lock = lockAndGetOrderLockVirtual(trueid, false);
		// Only an order that is already buffered is returned. The lock stays held even when this
		// returns null, so the caller must still call releaseTapeLock.
		Order order;
		synchronized (this) {
			order = liveOrderCollection.get(trueid);
		}
		if (order != null) {
			order.setLock(lock);
			return order;
		} else {
			return null;
		}
	}

	/**
	 * Releases a lock obtained from getTapeLock.
	 * @param trueid The ID of the lock to release.
	 */
	@Override
	public void releaseTapeLock(long trueid) {
		boolean didChange = false;
		synchronized (this) {
			Order o = liveOrderCollection.get(trueid);
			// A missing or dirty order counts as changed. clearDirty discards the local edits, so
			// other nodes are told to refresh.
			didChange = (o == null || o.isDirty());
			boolean didSave =
				releaseOrderLockVirtual(trueid, true);
			// Releasing with clearDirty = true never saves, so a save here would break that rule.
			if (didSave) {
				throw new AssertionError(
					"releaseOrderLockVirtual saved order despite clearDirty=true.");
			}
		}
		if (didChange) {
			NotificationCenter.defaultCenter().postNetworkNotification(new Notification(
					"OrderDidChangeNotification", trueid, null));
		}
	}

	/**
	 * Calls releaseTapeLock if the current thread holds the lock.
	 * Errors while releasing are logged.
	 *
	 * @param trueid
	 */
    public synchronized void safeReleaseTapeLock(long trueid) {
        // Releasing only when this thread holds the lock means a thread that never got the lock
        // cannot trigger the IllegalStateException.
        ReentrantLock lock = orderLocks.get(trueid);
        if (lock == null || !lock.isHeldByCurrentThread()) {
            return;
        }
        try {
            releaseTapeLock(trueid);
        } catch (Exception e) {
            log.error(e, e);
        }
    }

	/**
	 * This deletes an order based upon its trueid.  Will forfeit any
	 * locks on these orders.
	 * @param ids The IDs of the orders to delete.
	 */
	public void deleteOrders(@NotNull long[] ids) {
        ArrayList<ReentrantLock> heldLocks = new ArrayList<ReentrantLock>();
        Connection c = null;
        try {
            for (long id : ids) {
                // Every lock is taken before the delete, so no thread is partway through editing a
                // row when it is removed.
                heldLocks.add(lockAndGetOrderLockVirtual(id, false));
            }
			c = getThreadConnection();
			OrderPeer.deleteOrders(c, ids);
			returnThreadConnection(c); c = null;
            synchronized (this) {
                for (long id : ids) {
                    if (!liveOrderCollection.containsKey(id)) {
                        continue;
                    }
                    liveOrderCollection.remove(id);
                    // Dropping the lock entry lets a later use of this id create a fresh lock.
                    // Threads that already hold the old lock object keep it until they release it.
                    orderLocks.remove(id);
                }
                // The held locks are released and the list cleared here, so the finally block
                // unlocks nothing more on success. When the SQL delete throws, the list is still
                // full, and every held lock is released there.
                for (ReentrantLock lock : heldLocks) {
                    lock.unlock();
                }
                heldLocks.clear();
            }
		} catch (SQLException e) {
			throw new RuntimeException("Database access error.", e);
		} finally {
			returnThreadConnection(c);
            for (ReentrantLock lock : heldLocks) {
                lock.unlock();
	}
		}
	}

	/**
	 * Determines if an order exists with the given order ID in the
	 * default namespace.
	 */
	public boolean orderExistsWithId(String id) {
		return orderExistsWithIdInNamespace("", id);
	}

	/**
	 * Determines if an order exists with the given order ID in the given namespace.
	 * @param namespace Namespace to check.
	 * @param id The order ID to check.
	 */
	public boolean orderExistsWithIdInNamespace(String namespace, String id) {
		return orderFastExistsQuerys.orderExistsWithId(namespace, id);
	}

	/**
	 * Determines if an order exists with the given unique ID in the given namespace.
	 * @param namespace Namespace to check.
	 * @param id The unique ID to check.
	 */
	private boolean orderExistsWithUniqueIdInNamespace(
			String namespace, String id) {
		return orderFastExistsQuerys.orderExistsWithUniqueIdInNamespace(namespace, id);
	}

	/**
	 * Determines if an order exists with the given trueid.
	 * @param trueid The trueid to check.
	 */
	protected boolean orderExistsWithTrueid(long trueid) {
		return orderFastExistsQuerys.orderExistsWithTrueid(trueid);
	}
	/**
	 * @return The number of orders currently cached in memory.
	 */
	public long getCachedOrderCount() {
		return liveOrderCollection.size();
	}

	/**
	 * @return The number of orders that are locked.
	 */
	public long getLockedOrderCount() {
		// The locks are copied to an array and read without the monitor, so the count is
		// approximate while other threads lock and unlock.
		long lockedOrderCount = 0;
		Collection<ReentrantLock> values = orderLocks.values();
		ReentrantLock[] locks =
			values.toArray(new ReentrantLock[values.size()]);
		for (ReentrantLock lock : locks) {
			if (lock.isLocked()) {
				lockedOrderCount++;
			}
		}
		return lockedOrderCount;
	}

	/**
	 * @return A counter that is incremented when an order is flushed.  The
	 *      counter is reset when it is called. 
	 */
	public synchronized long getFlushedOrderCount() {
		long c = flushedOrderCount;
		flushedOrderCount = 0;
		return c;
	}

	/**
	 * @return A counter that is incremented by every cache hit.  The counter
	 *      is reset every time this method is called.
	 */
	public long getCacheHitCount() {
		long c = cacheHits;
		cacheHits = 0;
		return c;
	}

	/**
	 * @return A counter that is incremented by every cache miss.  The counter
	 *      is reset every time this method is called.
	 */
	public long getCacheMissCount() {
		long c = cacheMisses;
		cacheMisses = 0;
		return c;
	}

	/**
	 * Deletes the orders with the given ID in the default namespace.
	 * @param id ID of the order to delete.
	 */
	public void deleteOrderWithId(String id) {
		deleteOrderWithIdInNamespace("", id);
	}

	/**
	 * This method deletes an order out of a specific namespace.  Note
	 * that any locks or buffered copies of the order will be forfeited.
	 * @param namespace The namespace containing the order.
	 * @param id Order ID to delete.
	 */
	public void deleteOrderWithIdInNamespace(String namespace, String id) {
		SearchSet ss = SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(namespace);
		params.add(id);
		ss.addHorizontalAndSet("(namespace = ?) AND (id = ?)", params);
		deleteOrders(getOrderIds(ss));
	}

	/**
	 * This method deletes an order out of a specific namespace by its
	 * unique ID.  Note that any locks or buffered copies of the order
	 * will be forfeited.
	 * @param namespace The namespace containing the order.
	 * @param uniqueId Unique ID of the order to delete.
	 */
	void deleteOrderWithUniqueIdInNamespace(String namespace, String uniqueId) {
		SearchSet ss = SEARCH_SET_ALL_ORDERS_IN_ALL_NAMESPACES.copy();
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(namespace);
		params.add(uniqueId);
		ss.addHorizontalAndSet("(namespace = ?) AND (unique_id = ?)", params);
		deleteOrders(getOrderIds(ss));
	}

	/**
	 * This method saves a new order to the database.  If :overwrite: is
	 * true, any existing orders with the same namespace and id or the same
	 * namespace and unique id are deleted first.  The saved order is
	 * pushed into the buffer.
	 * @param o Order to insert or replace.
	 * @param overwrite If true, any colliding order will be replaced
	 *      by the original order.  If false, if an order exists that
	 *      has the same id and namespace an OrdersExist exception is thrown.
	 * @return The trueid of the new order.
	 * @throws OrdersExist If an order exists with the same namespace
	 *      and id, and :overwrite: is false.
	 */
    public Long saveOrder(@NotNull Order o, boolean overwrite)
            throws OrdersExist {
        // insertLock serializes saves, so the existence checks, any deletes and the insert cannot
        // interleave with another save.
        insertLock.lock();
        Connection c = null;
        long id;
        try {
            if (overwrite) {
                if (orderExistsWithIdInNamespace(o.getNamespace(), o.getId())) {
                    // Kill old order
                    deleteOrderWithIdInNamespace(o.getNamespace(), o.getId());
                }
                String uniqueId = o.getUniqueId().toString("default");
                if (orderExistsWithUniqueIdInNamespace(o.getNamespace(),
                        uniqueId)) {
                    // Kill old order
                    deleteOrderWithUniqueIdInNamespace(o.getNamespace(),
                            uniqueId);
                }
            }
            c = getThreadConnection();
            id = OrderPeer.getInstance().saveOrderSilently(c, o);
            returnThreadConnection(c);
            c = null;
            try {
                // The saved object itself becomes the live buffered order, so later edits to it go
                // through the buffer.
                buffer(o);
                manageMemoryUsage(1, false);
            } catch (AlreadyBufferedException e1) {
                // We just did a save, there shouldn't be a buffered order of same
                // id
            }
        } catch (SQLException e) {
            throw new RuntimeException("Database access error.", e);
        } finally {
            returnThreadConnection(c);
            insertLock.unlock();
        }
        OrderPeer.getInstance().notifyDidSaveOrder(o);
        return id;
    }

	/**
	 * Parses an integer, returning 0 if the string is not a valid number.
	 * @param string The text to parse.
	 * @return The parsed value, or 0.
	 */
	public int parseInt(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return 0;
        }
	}

	/**
	 * Inserts an order into the database as a copy of the order passed
	 * to this method.  This method will increment the ID of the specified
	 * order until the resultant order can be inserted.
	 * @param o The order to save.
	 * @return The PK of the newly saved order.
	 * @throws OrdersExist if there are more than 5000 duplicates of the
	 *		given order.  The given order's ID is restored to its
	 *		original value in that case.
	 */
	public Long saveOrderAsCopy(@NotNull Order o) throws OrdersExist {
		String originalId = o.getId();
		
		/*
		 * If the original order is a child order, the numeric suffix
		 * of its id is reused as the starting number.
		 */
		boolean reuseOrderIdSuffix = isOrderWithOriginalIdAChild(originalId);
		String base;
		int number;
		
		if (reuseOrderIdSuffix) {
			// Child order e.g, 12345-1
			String[] baseAndNumber = baseAndNumber(originalId);
			base = baseAndNumber[0];
			number = parseInt(baseAndNumber[1]);
			// A child id without a numeric suffix parses to 0; starting from 1 keeps the copies
			// numbered from one.
			if (number == 0) number = 1;
		} else {
			// Not a child order
			base = originalId;
			number = 1;
		}
		
		int counter=1;
		while (true) {
			try {
				// Each collision renames the order to base-number and tries again, up to
				// MAX_COPIES attempts. For example, 12345 is tried as 12345-1, then 12345-2, and
				// so on.
				return saveOrder(o, false);
			} catch (OrdersExist e) {
				if(counter>=MAX_COPIES){
					// The id is restored before rethrowing, so the caller's order keeps its
					// original id after a failure.
					o.setId(originalId);
					throw e;
				}
				o.setId(String.format("%s-%d", base, number));
				counter++;
				number++;
			}
		}
	}

	/**
	 * Returns true if the single order with the given id has a parent relation
	 */
	private boolean isOrderWithOriginalIdAChild(String orderId) {
		SearchSet ss = new SearchSet("orders", "1");
		ss.addHorizontalAndSet("id = ?", new Object[] { orderId });
		long[] orders = getOrderIds(ss);
		if (orders.length == 1) {
			Order order = getOrderByPK(orders[0]);
			// An id that matches exactly one row is checked for a parent relation. An id that
			// matches no rows, or several, counts as not a child.
			return order.getParentRelation() != null;
		}
		return false;
	}

	/**
	 * @return [0] - the original id before the last '-'
	 *			[1] - the last portion of the id, or "0" if there is none
	 */
	private String[] baseAndNumber(String originalId) {
		// Get last segment of the id if there was a previous copy operation
		// e.g, 12345-6
		
		String[] split = originalId.split("-");
		int baseEndIndex = originalId.lastIndexOf('-');
		// With no '-' in the id, the base is the whole id and the number is "0".
		if (baseEndIndex < 0) baseEndIndex = originalId.length();
		String base = originalId.substring(0, baseEndIndex);
		// Splitting on every '-' and keeping the last piece gives the same suffix as lastIndexOf.
		// For example, "A-B-7" gives base "A-B" and number "7".
		String number = split.length>1 ? split[split.length-1] : "0";
		return new String[] {base, number};
	}

	/**
	 * Runs a query that filters given orders.  This method effectively
	 * returns the intersection of orders matching :criteria: and
	 * :base:.
	 * @param base An array of trueids.
	 * @param criteria A criteria to satisfy.
	 * @return An array of trueids in no particular order.
	 */
	@NotNull
	public long[] filterOrders(
			@NotNull long[] base, @NotNull SearchSet criteria) {
		// An empty array would produce "IN ()", which is invalid SQL, so an empty result is
		// returned early.
		if (base.length == 0) {
			return new long[0];
		}
		SearchSet searchWithIn = criteria.copy();
		searchWithIn.addHorizontalAndSet(
			String.format("orders.trueid IN (%s)",
				CoreUtil.join(base, ",")));
		return getOrderIds(searchWithIn);
	}

	/**
	 * This method drops all droppable orders from the buffer, and
	 * forces a table refresh.
	 */
	public void devClearCache() {
		dropCachedOrders(Integer.MAX_VALUE);
		OrdersController.getInstance().getModel().fireTableDataChanged();
	}

	/**
	 * Finds shipped orders whose last update custom field is missing or
	 * older than the ship time.
	 *
	 * WARNING: This is NOT a general purpose find method. It is only used for tracking the LAST order update date
	 *
	 * @param baseShippedSearchSet search set matching the shipped orders
	 * @param orderLastUpdateCustomField name of the custom field holding the last update time
	 * @return array of trueids
	 */
	@NotNull
	public long[] getShippedNotUpdatedOrderIds(@NotNull
	        SearchSet baseShippedSearchSet, String orderLastUpdateCustomField){

	    // notUpdated, search where custom field doesn't exists but order is shipped
        SearchSet notupdatedSs = baseShippedSearchSet.copy();

	    notupdatedSs.addHorizontalAndSet("not exists " +
	            "(select * from custom_fields where custom_fields.trueid = orders.trueid and custom_fields.name = ?)",
                new String[] {orderLastUpdateCustomField});

	    // outdated, search where custom field exists but order ship date is older, eg. update was done before ordership
	    SearchSet outdatedSs = baseShippedSearchSet.copy();
	    outdatedSs.setFrom(outdatedSs.getFrom() + ",custom_fields cfsOutdated");
        outdatedSs.addHorizontalAndSet("orders.trueid = cfsOutdated.trueid");
        outdatedSs.addHorizontalAndSet("cfsOutdated.name = ?", new String[] {orderLastUpdateCustomField});
        // The multiplication by 1 forces the stored value to be compared as a number.
        outdatedSs.addHorizontalAndSet("orders.shiptime > cfsOutdated.value*1");

        long[] notupdated = OrderBuffer.getInstance().getOrderIds(notupdatedSs);
        long[] outdated   = OrderBuffer.getInstance().getOrderIds(outdatedSs);

        // The LinkedHashSet removes ids matched by both queries and keeps the notupdated results
        // first.
        LinkedHashSet<Long> all = new LinkedHashSet<Long>();
        all.addAll(CoreUtil.toLong(notupdated));
        all.addAll(CoreUtil.toLong(outdated));

        return CoreUtil.toLong(new ArrayList(all));
	}

	/**
	 * This method operates exactly like {@link #getAndLockOrderByPk(long)},
	 * but takes an order as its parameter.
	 * 
	 * This method ignores the buffer of the argument.
	 * @param order The order whose trueid is locked.
	 * @return The locked order, or null if it could not be loaded.
	 */
	@Nullable
	public Order getAndLockOrder(@NotNull Order order) {
		return getAndLockOrderByPk(order.getTrueIdLong());
	}

	/**
	 * This method operates exactly like {@link #getAndLockOrderByPk(long)}.
	 * 
	 * @param id The true id of the order.
	 * @return The locked order, or null if it could not be loaded.
	 */
	@Nullable
	public Order getAndLockOrder(long id) {
		return getAndLockOrderByPk(id);
	}

	/**
	 * Retrieves the {@link Connection} from the {@link ThreadLocal}, or a new one from {@link Database}.
	 * 
	 * @return
	 *        An appropriate connection
	 * @throws SQLException
	 */
    @NotNull
    private Connection getThreadConnection() throws SQLException {
        Connection c = batchMode.get();
        return c == null ? Database.getInstance().getConnection() : c;
    }
    
    /**
     * Rolls back the {@link Connection} if it is not null, and closes it
     * unless it is the batch connection from the {@link ThreadLocal}.
     * 
     * @param c
     *            Optional connection
     */
    private void returnThreadConnection(@Nullable Connection c) {
        if (c != null){
            try {
                // Every connection is rolled back on return, so a write must be committed inside
                // the OrderPeer call; anything left uncommitted is discarded here.
                c.rollback();
            } catch (SQLException e) {
                log.error("Failed to roll back thread connection.", e);
            }
        }
        // The batch connection is rolled back but never closed here; it stays open until endBatch
        // so later calls on this thread reuse it. Any other connection is closed after the
        // rollback.
        if (c != null && c != batchMode.get()) {
            Database.safeClose(c);
        }
    }

    public void beginBatch() {
        // Nested batches are rejected, because a second connection would replace the first and
        // leave it open.
        if (batchMode.get() != null) {
            throw new IllegalStateException("Thread already in batch mode.");
        }
        try {
            batchMode.set(Database.getInstance().getConnection());
        } catch (SQLException e) {
            throw new RuntimeException("Unable to access database.", e);
        }
    }

    public void endBatch() {
        // endBatch must be paired with beginBatch on the same thread, because the ThreadLocal
        // connection belongs to that thread.
        if (batchMode.get() == null) {
            throw new IllegalStateException("Thread not in batch mode.");
        }
        try {
            batchMode.get().close();
        } catch (SQLException e) {
            throw new RuntimeException("Unable to access database.", e);
        }
        batchMode.set(null);
    }
}
