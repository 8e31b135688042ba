package com.selsavio.network;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for network-callable classes.<br/>
 * Any subclass is expected to expose a static final 'uid' field.
 */
public class NetworkCallable {
    /**
     * This base class reads back 0. Subclasses shadow the field with their own static value, since
     * static fields are not overridden.
     */
    public static final int uid = 0;
    /**
     * Reads the public static field named uid through reflection. An inherited uid is also found,
     * so a subclass that does not declare its own gets its parent's value, not an error.
     */
    public static final int getUid(@NotNull Class<? extends NetworkCallable> clazz) {
        try {
            return clazz.getField("uid").getInt(null);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("NetworkCallable must expose a static final uid.");
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("NetworkCallable must expose an accessible static final uid.");
        }
    }
}
