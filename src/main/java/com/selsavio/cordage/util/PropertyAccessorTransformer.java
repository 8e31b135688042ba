package com.selsavio.cordage.util;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property accessor that keeps its values in another accessor in another form: values read are
 * converted with one transformer, values written with the other.
 */
public class PropertyAccessorTransformer<E> implements PropertyAccessor<E> {
	/**
	 * Raw types. The storage and both transformers work on Object, so the casts in getValue and
	 * setValue go unchecked.
	 */
	@NotNull
	private final PropertyAccessor storage;
	@NotNull
	private final Transformer fromStored;
	@NotNull
	private final Transformer toStored;

	/**
	 * @param storage the accessor that keeps the values in their stored form
	 * @param fromStored turns a stored value into a value of this accessor
	 * @param toStored turns a value of this accessor into its stored form
	 */
	public PropertyAccessorTransformer(@NotNull PropertyAccessor storage, @NotNull Transformer fromStored, @NotNull Transformer toStored) {
		this.storage = storage;
		this.fromStored = fromStored;
		this.toStored = toStored;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public E getValue(@NotNull Object target) {
		// The stored value goes to fromStored even when it is null. A result of the wrong type
		// fails only where the caller uses it as E.
		return (E) fromStored.transform(storage.getValue(target));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(@NotNull Object target, E value) {
		// The value is converted first, so storage only ever receives the stored form.
		storage.setValue(target, toStored.transform(value));
	}
}
