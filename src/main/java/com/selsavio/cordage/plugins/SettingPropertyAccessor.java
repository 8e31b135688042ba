package com.selsavio.cordage.plugins;

import com.selsavio.cordage.util.PropertyAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes one setting of a plugin (the target) as text.
 */
public class SettingPropertyAccessor<T extends String> implements PropertyAccessor<T> {

	@NotNull
	private final String name;

	public SettingPropertyAccessor(@NotNull String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public T getValue(@NotNull Object target) {
		// The cast is unchecked. T can only be String or a subtype of it, so the setting's text is
		// handed back as it is.
		return (T) ((Plugin) target).getSetting(name);
	}

	@Override
	public void setValue(@NotNull Object target, @Nullable T value) {
		((Plugin) target).setSetting(name, value);
	}

	/**
	 * An accessor of the same setting that converts the text to and from the given type.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public <C> PropertyAccessor<C> withConversionTo(@NotNull Class<C> type) {
		// The cast goes through a wildcard because this accessor's type can't be cast straight to
		// a String accessor. Reads still give text, since T extends String.
		return new ConvertingPropertyAccessor<C>((PropertyAccessor<String>) (PropertyAccessor<?>) this, type);
	}
}
