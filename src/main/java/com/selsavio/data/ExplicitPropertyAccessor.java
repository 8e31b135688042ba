package com.selsavio.data;

import com.selsavio.cordage.util.PropertyAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Explicit property accessors model a property (getter and setter) instead of referencing it by string.
 */
@Deprecated
public class ExplicitPropertyAccessor<B, E> implements PropertyAccessor<E> {

    // todo - invoke the getter if there is one
    public E get(B base) {
        // Always returns null; set does nothing. Subclasses must override both for this accessor
        // to have any effect.
        return null;
    }

    //todo - invoke the setter if there is one
    public void set(B base, E value) {

    }

    /**
     * The target must be a B; otherwise the cast fails with ClassCastException inside set or get.
     */
    @Override
    public void setValue(@NotNull Object target, E value) {
        set((B) target, value);
    }

    @Nullable
    public E getValue(@NotNull Object target) {
        return get((B) target);
    }
}
