package com.selsavio.cordage.registration;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * A named set of fields that the key server sends with the key information or that is sent to it.
 */
public class KeyInfoSet extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * The field's value, or the default when the set has no such field.
	 */
	@Nullable
	public String get(String name, @Nullable String defaultValue) {
		String value = get(name);
		// A field stored with a null value also gives the default.
		return value != null ? value : defaultValue;
	}
}
