package com.selsavio.orders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes one value of a target object.
 *
 * @param <V> the value type
 * @param <T> the target type
 */
public interface ValueAccessor<V, T> {

	@Nullable
	V getValue(@NotNull T target);

	/**
	 * Accepts null, matching what getValue may return.
	 */
	void setValue(@NotNull T target, @Nullable V value);
}
