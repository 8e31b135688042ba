package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes one property of value type E on target objects.
 */
public interface PropertyAccessor<E> {

	/**
	 * May return null, so callers check before using the value.
	 */
	@Nullable
	E getValue(@NotNull Object target);

	void setValue(@NotNull Object target, E value);
}
