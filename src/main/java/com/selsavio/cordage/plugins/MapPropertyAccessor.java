package com.selsavio.cordage.plugins;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.util.PropertyAccessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes one value, by name, of a module configuration or a map of strings (the
 * target). Use withConversionTo for values that aren't text.
 */
public class MapPropertyAccessor<T> implements PropertyAccessor<T> {

	@NotNull
	private final String name;

	public MapPropertyAccessor(@NotNull String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public T getValue(@NotNull Object target) {
		// The cast to T is unchecked, so a value of another type fails only where the caller uses
		// it.
		if (target instanceof ModuleConfiguration) {
			return (T) ((ModuleConfiguration) target).get(name);
		}
		return (T) ((Map<String, ?>) target).get(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(@NotNull Object target, @Nullable T value) {
		// A module configuration holds only text, so a non-String value fails with
		// ClassCastException here; use withConversionTo for other types.
		if (target instanceof ModuleConfiguration) {
			((ModuleConfiguration) target).put(name, (String) value);
		} else if (value == null) {
			((Map<String, Object>) target).remove(name);
		} else {
			((Map<String, Object>) target).put(name, value);
		}
	}

	/**
	 * An accessor of the same value that converts the stored text to and from the given type.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public <C> PropertyAccessor<C> withConversionTo(@NotNull Class<C> type) {
		// The cast goes through a wildcard because T is not known to be String; it holds only when
		// the stored values are text.
		return new ConvertingPropertyAccessor<C>((PropertyAccessor<String>) (PropertyAccessor<?>) this, type);
	}
}
