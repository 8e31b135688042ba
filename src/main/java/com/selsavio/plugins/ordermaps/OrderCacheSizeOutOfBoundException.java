package com.selsavio.plugins.ordermaps;

/**
 * This exception is thrown when a maximum size smaller than the current number
 * of elements was tried to be set for the cache.
 */
public class OrderCacheSizeOutOfBoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Builds an instance of <code>OrderCacheSizeOutOfBoundException</code> for
     * a given current size and a maximum size.
     * 
     * @param currentSize The size of the cache.
     * @param maxSize The value of the maximum size which was tried to be set.
     */
    public OrderCacheSizeOutOfBoundException(int currentSize, int maxSize) {
        // The message has no space before "elements".
        super("Trying to set a maximum size of " + maxSize + " when the OrderCache already contains " + currentSize + "elements.");
    }
}
