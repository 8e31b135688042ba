package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that shows errors to the user.
 */
public interface ErrorHandler {

	/** Shows the error line under header in the log logTitle. */
	void showError(@NotNull String logTitle, @NotNull String header, @Nullable String line);
}
