package com.selsavio.cordage.printing;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the chosen form can't be found or read.
 */
public class UnknownFormException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownFormException(@Nullable String message) {
		super(message);
	}

	/**
	 * Keeps the error that stopped the form from being read.
	 */
	public UnknownFormException(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
