package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The console that collects errors and notices for the user, grouped by log and header.
 */
public interface CoreMessageConsole {

	/** Adds line under header in the log logTitle, without drawing the user's attention at once. */
	void addMessage(@NotNull String logTitle, @NotNull String header, @Nullable String line);

	/** Adds line under header in the log logTitle; an urgent message brings the console up. */
	void addMessage(@NotNull String logTitle, @NotNull String header, @Nullable String line, boolean urgent);
}
