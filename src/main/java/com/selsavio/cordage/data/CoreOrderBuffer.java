package com.selsavio.cordage.data;

import com.selsavio.cordage.orders.Order;
import com.selsavio.orders.SearchSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The buffer through which orders are read from and written to the database: it caches loaded
 * orders and locks them for writing. The program's instance is held by OrderBufferProvider.
 */
public abstract class CoreOrderBuffer {

	/**
	 * @param trueid the true id (primary key) of the order
	 * @return the order, the buffered one if it is buffered, or null if there is none
	 */
	@Nullable
	public abstract Order getOrderByPK(long trueid);

	/**
	 * @param searchSet a search with a FROM clause
	 * @return the true ids of the orders the search finds
	 */
	@NotNull
	public abstract long[] getOrderIds(@NotNull SearchSet searchSet);

	/**
	 * Locks an order without loading it: only an order that is already buffered is returned, and it
	 * is never saved when the lock is released. The lock is held even when null is returned, so
	 * releaseTapeLock must always follow.
	 * @param trueid the true id of the order
	 * @return the buffered order, or null if it isn't buffered
	 */
	@Nullable
	public abstract Order getTapeLock(long trueid);

	/**
	 * Releases a lock obtained with getTapeLock, dropping any change made to the order.
	 * @param trueid the true id of the order
	 */
	public abstract void releaseTapeLock(long trueid);

	/**
	 * Locks an order for writing, waiting until the lock is free.
	 * @param id the true id of the order
	 * @return the locked order, or null if it could not be loaded
	 */
	@Nullable
	public abstract Order getAndLockOrderByPk(long id);

	/**
	 * Locks an order for writing if the lock is free or already held by this thread.
	 * @param o the order
	 * @return false if another thread holds the lock
	 */
	public abstract boolean tryGetOrderLock(@NotNull Order o);

	/**
	 * Releases the lock on an order, saving its changes.
	 * @param o the locked order, null for none
	 */
	public abstract void releaseOrderLock(@Nullable Order o);
}
