/*
 * Converts both ways between constants of one enum class and their names. A String is matched with
 * CoreUtil.match, passing null as the third argument; a constant becomes its name(). null stays
 * null, and any other type throws IllegalArgumentException.
 */
package com.selsavio.data;

import com.selsavio.cordage.util.CoreUtil;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Convert from enum to string representation (enum name), and vice versa.
 */
public class EnumTransformer<E extends Enum<E>> implements Transformer {

    private Class<E> enumType;

    public EnumTransformer(Class<E> enumType) {
        this.enumType = enumType;
    }

    @Override
    @Nullable
    public Object transform(@Nullable Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return transformToEnum((String) o);
        } else if (enumType.isInstance(o)) {
            return transformToString((E) o);
        } else {
            throw new IllegalArgumentException("Should be either enum type or string representation");
        }
    }

    private String transformToString(@NotNull E v) {
        return v.name();
    }

    private E transformToEnum(String v) {
        return CoreUtil.match(enumType, v, null);
    }
}
