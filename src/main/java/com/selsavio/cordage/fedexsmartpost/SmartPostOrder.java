package com.selsavio.cordage.fedexsmartpost;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * The SmartPost values of an order, kept in its custom fields: the manifest it was sent in.
 */
public class SmartPostOrder {
	public static final String MANIFEST_ID = "SMARTPOST_MANIFEST_ID";

	@NotNull
	private final Order order;

	public SmartPostOrder(@NotNull Order order) {
		this.order = order;
	}

	public void setManifestId(@NotNull DBString manifestId) {
		// An empty id stores null, which clears the field instead of keeping an empty string.
		order.setCustom(MANIFEST_ID, manifestId.isEmpty() ? null : manifestId.toString());
	}
}
