package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a module file holds no usable module.
 */
public class InvalidPluginException extends Exception {
	/**
	 * Fixed so serialized instances stay readable while the class keeps its fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is null when the file was read but its content is unusable.
	 */
	public InvalidPluginException(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
