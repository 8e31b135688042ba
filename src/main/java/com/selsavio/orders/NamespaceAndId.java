package com.selsavio.orders;

import org.jetbrains.annotations.NotNull;

/**
 * An order number together with the namespace it belongs to.
 */
public class NamespaceAndId {
	/**
	 * Neither equals nor hashCode is overridden, so instances compare by identity.
	 */
	@NotNull public final String namespace;
	@NotNull public final String id;

	public NamespaceAndId(@NotNull String namespace, @NotNull String id) {
		this.namespace = namespace;
		this.id = id;
	}
}
