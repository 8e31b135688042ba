package com.selsavio.plugins.ordermaps;

import com.selsavio.cordage.orders.Order;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A <code>LinkedHashMap</code>-based cache.
 * 
 * <p>
 * It maps orders by order identifiers. A max size is provided at creation time.
 * Once the cache has reached the max size, new order identifiers are not
 * added.
 * <p>
 * This implementation is not thread safe. Synchronization has been left to
 * the user.
 * <p>
 * When 0 is set as the maximum size for the cache, no elements are ever
 * cached. Such a value for map size will essentially disable the cache.
 */
public class OrderCache extends LinkedHashMap {
    private static final long serialVersionUID = 1L;

    /**
     * Default initial capacity.
     */
    static final int DEFAULT_INITIAL_CAPACITY = 512;

    /**
     * Default load factor.
     */
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Maximum number of orders to cache.
     */
    private int maximumSize = DEFAULT_MAXUMUM_SIZE;

    /**
     * Default maximum size.
     */
    static final int DEFAULT_MAXUMUM_SIZE = 1024;

    /**
     * Creates an <code>OrderCache</code> object with default initial
     * capacity, load factor and maximum size.
     */
    public OrderCache() {
        this(OrderCache.DEFAULT_INITIAL_CAPACITY, OrderCache.DEFAULT_LOAD_FACTOR);
    }

    /**
     * Creates an <code>OrderCache</code> object with default initial
     * capacity and load factor and the given maximum size.
     * 
     * @param maxSize The maximum size of this instance. A negative value
     *        means no limit.
     */
    public OrderCache(int maxSize) {
        this(OrderCache.DEFAULT_INITIAL_CAPACITY, OrderCache.DEFAULT_LOAD_FACTOR, maxSize);
    }

    /**
     * Creates an <code>OrderCache</code> object.
     * 
     * @param initialCapacity The initial capacity.
     * @param loadFactor The load factor.
     */
    public OrderCache(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    /**
     * Creates an <code>OrderCache</code> object.
     * 
     * @param initialCapacity The initial capacity.
     * @param loadFactor The load factor.
     * @param maxSize The maximum size of this instance. A negative value
     *        means no limit.
     */
    public OrderCache(int initialCapacity, float loadFactor, int maxSize) {
        this(initialCapacity, loadFactor);
        this.maximumSize = maxSize;
    }

    /**
     * Creates an <code>OrderCache</code> object. Initial capacity and load
     * factor are default. The maximum size of the map is equal to the size
     * of the given map plus 1.
     * 
     * @param m The map whose elements are to be placed into this map.
     */
    public OrderCache(@NotNull Map m) {
        // One slot more than the copied entries, so putAll fits and one new key can still be
        // added. Example: 5 entries gives a limit of 6.
        this.maximumSize = m.size() + 1;
        putAll(m);
    }

    /**
     * Creates an <code>OrderCache</code> object. Initial capacity and load
     * factor are default.
     * 
     * @param m The map whose elements are to be placed into this map.
     * @param maxSize The maximum size of this instance. A negative value
     *        means no limit; values not greater than the size of the given
     *        map plus 1 are ignored.
     */
    public OrderCache(@NotNull Map m, int maxSize) {
        this(m);
        // The limit passed in only takes effect when it is negative (unlimited) or above
        // m.size()+1. Otherwise the limit from this(m) stays. Example: m has 3 entries, so maxSize
        // 2 is ignored (limit stays 4) and maxSize 10 is kept.
        if (maxSize < 0 || maxSize > m.size() + 1) {
            this.maximumSize = maxSize;
        }
    }

    /**
     * Returns <code>true</code> if this map contains an order with a given order
     * identifier, <code>false</code> otherwise.
     */
    public boolean contains(Object key) {
        // A limit of 0 disables the cache, so lookups always miss even if entries exist.
        if (maximumSize == 0) return false;
        return super.containsKey(key);
    }

    /**
     * Removes and returns the order to which the specified order identifier is
     * mapped. If the order identifier is not found in the cache,
     * <code>null</code> is returned.
     */
    @Nullable
    public Order get(Object key) {
        if (maximumSize == 0) return null;
        if (!containsKey(key)) return null;
        // Reading takes the entry out of the cache, so each cached order can be fetched once. A
        // second get for the same key returns null.
        Object value = remove(key);
        return (Order) value;
    }

    /**
     * Associates the specified order identifier with the specified order in the
     * cache of the map. If the map previously contained a mapping for the order
     * identifier, the old order is replaced.
     * <p>
     * When the cache has reached its maximum size, a new order identifier is
     * not added and <code>null</code> is returned.
     * <p>
     * This method is not thread safe.
     */
    @Nullable
    public Object put(Object key, Order value) {
        if (maximumSize == 0) return null;
        int mapSize = size();
        Object retval = null;
        // A negative limit means no bound. An existing key may always be replaced, even when the
        // cache is full. Example: with limit 2 and keys {a,b}, put(a) replaces the order but
        // put(c) is dropped and returns null.
        if (maximumSize <= 0 || mapSize < maximumSize || containsKey(key)) {
            retval = super.put(key, value);
        }
        return retval;
    }

    /**
     * Hook for subclasses to handle an order that leaves the cache. The
     * default implementation does nothing.
     */
    protected void processRemovedOrder(Object key, Object value) {
    }

    /**
     * Returns the maximum size of this instance.
     */
    public int getMaximumSize() {
        return this.maximumSize;
    }

    /**
     * Sets the maximum size of this cache.
     * <p>
     * This method is not thread safe.
     * 
     * @param maxSize The new value for the maximum size of this instance.
     * @throws OrderCacheSizeOutOfBoundException If the new maximum size value
     *         is smaller than the current size of the cache.
     */
    public void setMaximumSize(int maxSize) throws OrderCacheSizeOutOfBoundException {
        // Only a limit below the current size is refused. Zero and negative values pass whenever
        // size allows, and 0 succeeds only on an empty cache.
        if (size() > maxSize) {
            throw new OrderCacheSizeOutOfBoundException(size(), maxSize);
        }
        this.maximumSize = maxSize;
    }
}
