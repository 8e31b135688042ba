package com.selsavio.orders;

import com.google.common.base.Objects;
import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lightweight immutable data structure containing the order's trueId
 * and namespace along with flags.
 *
 */
public class LightOrderDescription {

    /**
     * Order flag for if this order is on hold.
     */
    public static final int ORDER_DESCRIPTION_IS_ON_HOLD = 0x1;

    /**
     * Order flag for if this order had shipped already.
     */
    public static final int ORDER_DESCRIPTION_HAS_SHIPPED = 0x2;

    /**
     * Order flag for if this order is archived.
     */
    public static final int ORDER_DESCRIPTION_IS_ARCHIVED = 0x4;

    /**
     * The order's trueId.
     */
    @Nullable
    public final Long trueid;
    /**
     * The order's namespace.
     */
    @Nullable
    public final String namespace;

    /**
     * flags is a bitwise or of order flags.
     */
    public final int flags;

    /**
     * Gives null trueid and namespace with no flags; getTrueId returns -1 for such an instance.
     */
    private LightOrderDescription() {
        this.trueid = null; 
        this.namespace = null;
        this.flags = 0;
    }

    /**
     * flags is a bitwise OR of the ORDER_DESCRIPTION constants.
     */
    public LightOrderDescription(final long trueid, final String namespace, final int flags) {
        this.trueid = trueid;
        this.namespace = namespace;
        this.flags = flags;
    }

    /**
     * Constructs a description from the supplied order.
     *
     * @param o is the order to grab data from. Must not be null.
     */
    public LightOrderDescription(@NotNull Order o) {
        // For an order on hold and archived, flags = 0x1 | 0x4 = 5.
        this(o.getTrueIdLong(),
             o.getNamespace(),
             (o.isOnHold() ? ORDER_DESCRIPTION_IS_ON_HOLD : 0) |
             (o.hasShipped() ? ORDER_DESCRIPTION_HAS_SHIPPED : 0) |
                (o.isArchived() ? ORDER_DESCRIPTION_IS_ARCHIVED : 0));
    }

    /**
     * Returns the trueid of this order.
     * Should probably be unboxed as we can't handle
     * getting nulls easily.
     *
     * @return the effective trueid of this order.
     *  It never returns null, but can return -1 for
     *  unset trueids.
     */
    public long getTrueId() {
        return trueid != null ? trueid : -1;
    }

    /**
     * Returns the namespace of this order. Can be null.
     * Use isDefaultNamespace to test for the primary namespace.
     *
     * @return the namespace of this order. Can be null.
     */
    @Nullable
    public String getNamespace() {
        return namespace;
    }

    /**
     * Tests if this order is in the default namespace of the
     * account.
     *
     * @return a boolean of if this order is in the default
     *  namespace.
     */
    public boolean isDefaultNamespace() {
        // Only the empty string is the default namespace; a null namespace is not.
        return "".equals(namespace);
    }

    public int getFlags() {
        return flags;
    }

    public boolean isOnHold() {
        // Tests one bit: with flags 5, isOnHold and isArchived are true and hasShipped is false.
        return (flags & ORDER_DESCRIPTION_IS_ON_HOLD) > 0;
    }

    public boolean hasShipped() {
        return (flags & ORDER_DESCRIPTION_HAS_SHIPPED) > 0;
    }

    public boolean isArchived() {
        return (flags & ORDER_DESCRIPTION_IS_ARCHIVED) > 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightOrderDescription that = (LightOrderDescription) o;

        // Compares all three fields, so two descriptions of the same order with different flags
        // are not equal.
        return Objects.equal(flags, that.flags) && Objects.equal(namespace, that.namespace)
            && Objects.equal(trueid, that.trueid);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal descriptions hash alike.
        int result = trueid != null ? trueid.hashCode() : 0;
        result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
        result = 31 * result + flags;
        return result;
    }
}
