package com.selsavio.cordage.util;

import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;

/**
 * Follows the program's internal links ("settings/...", "inspect/...", "orders/...").
 */
public abstract class CoreLinkHandlerBase {

	public abstract void handleLink(@NotNull String link);

	/**
	 * A link that opens the order's row of the given inspector path ("inspect/<id>/<path>").
	 */
	public static @NotNull String getInspectLink(@NotNull Order o, @NotNull String inspectorPath) {
		// One leading slash is dropped so the separator isn't doubled: "/items" and "items" give
		// the same link.
		if (inspectorPath.startsWith("/")) inspectorPath = inspectorPath.substring(1);
		return "http://readyshipper/core/inspect/" + o.getTrueIdLong() + "/" + inspectorPath;
	}
}
