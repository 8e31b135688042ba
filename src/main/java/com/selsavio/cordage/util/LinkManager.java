package com.selsavio.cordage.util;

import com.selsavio.cordage.config.ReferenceDefaultContent;
import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the program's internal links, which messages carry to let the user jump to what they are
 * about.
 */
public interface LinkManager {

	/** A link that opens the inspector of an order, box or item at inspectorPath. */
	String getLink(Object o, String inspectorPath);

	/** A link that opens a file. */
	@NotNull
	String getFileLink(@NotNull String absolutePath);

	/** A link to where the order's reference of the given kind is edited, or null when there is none. */
	String getLinkForReference(ReferenceDefaultContent referenceDefaultContent, Order o);
}
