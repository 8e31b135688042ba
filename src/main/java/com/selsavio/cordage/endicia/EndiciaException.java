package com.selsavio.cordage.endicia;

import org.jetbrains.annotations.Nullable;

/**
 * A request to the Endicia label server failed or was refused; the message says why.
 */
public class EndiciaException extends Exception {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String code;

	public EndiciaException(String message) {
		// Without a server status code the code is null.
		this(null, message);
	}

	public EndiciaException(String message, Throwable cause) {
		super(message, cause);
		// A failure with a cause has no server status code.
		this.code = null;
	}

	/**
	 * @param code the status code the server gave, null when the request got no answer
	 */
	public EndiciaException(@Nullable String code, String message) {
		// The code is kept apart from the message, so callers can read getCode.
		super(message);
		this.code = code;
	}

	@Nullable
	public String getCode() {
		return code;
	}
}
