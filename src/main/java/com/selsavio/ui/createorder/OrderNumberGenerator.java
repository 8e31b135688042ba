package com.selsavio.ui.createorder;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;

/**
 * Lazily created singleton with no locking. The counter lives in preferences, not in this object.
 */
public class OrderNumberGenerator {
    private static OrderNumberGenerator instance;

    private OrderNumberGenerator() {}

    /**
     * @return The singleton {@link OrderNumberGenerator}
     */
    public static OrderNumberGenerator getInstance() {
        if (instance == null) {
            instance = new OrderNumberGenerator();
        }
        return instance;
    }

    /**
     * @return The current order number
     */
    public long getOrderNumber() {
        // Assumes the stored value is a Long; a missing value throws on unboxing and a value of
        // another type throws ClassCastException.
        return (Long) Preferences.get(RegistryKey.CREATE_ORDER_NUMBER);
    }

    /**
     * Set the current order number
     */
    public long setOrderNumber(long orderNumber) {
        Preferences.put(RegistryKey.CREATE_ORDER_NUMBER, orderNumber);
        return orderNumber;
    }

    /**
     * @return The next order number
     */
    public long next() {
        // Only computes the next number; nothing is stored.
        return getOrderNumber() + 1;
    }

    /**
     * Increase the order number
     */
    public long setToNext() {
        // Stores the current number plus one and returns it, so a stored 41 becomes 42.
        return setOrderNumber(next());
    }
}
