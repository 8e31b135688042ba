package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when an order lacks data needed to make a label or form.
 */
public class IncompleteDataException extends Exception {
	/**
	 * Fixed so serialized instances stay readable while the class keeps its fields.
	 */
	private static final long serialVersionUID = 1L;

	public IncompleteDataException(@Nullable String message) {
		super(message);
	}
}
