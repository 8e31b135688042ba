package com.selsavio.cordage.util;

import org.jetbrains.annotations.NotNull;

/**
 * Follows the program's internal links ("settings/...", "inspect/...", "orders/...").
 */
public abstract class CoreLinkHandlerBase {

	public abstract void handleLink(@NotNull String link);
}
