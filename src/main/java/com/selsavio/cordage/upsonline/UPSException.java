package com.selsavio.cordage.upsonline;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error reported by the UPS services, or a failure to reach them.
 */
public class UPSException extends Exception {
	private static final long serialVersionUID = 1L;

	@Nullable
	private final String errorCode;

	public UPSException(@NotNull String message, @Nullable String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public UPSException(@NotNull String message, @NotNull Throwable cause) {
		super(message, cause);
		// A wrapped failure has no UPS error code, so its readable message is the bare text.
		this.errorCode = null;
	}

	/** @return the message for the user, with the UPS error code when there is one */
	@NotNull
	public String getReadableMessage() {
		String message = getMessage() != null ? getMessage() : "UPS reported an error.";
		// For example, "Bad zip" with code "1234" gives "Bad zip (UPS error 1234)".
		return errorCode != null ? message + " (UPS error " + errorCode + ")" : message;
	}
}
