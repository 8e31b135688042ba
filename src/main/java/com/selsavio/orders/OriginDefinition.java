package com.selsavio.orders;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A named ship from address, as kept in the settings. Definitions are not changed in place: the
 * with methods return a new definition.
 */
public class OriginDefinition implements Serializable {
	/**
	 * Fixed so that stored definitions still read after compatible class changes. OrderAddress
	 * must be serializable for a definition to be written.
	 */
	private static final long serialVersionUID = 1L;

	@NotNull private final String originName;
	@NotNull private final OrderAddress address;

	public OriginDefinition(@NotNull String originName, @NotNull OrderAddress address) {
		this.originName = originName;
		this.address = address;
	}

	@NotNull
	public String getOriginName() {
		return originName;
	}

	@NotNull
	public OrderAddress getAddress() {
		return address;
	}

	@NotNull
	public OriginDefinition withName(@NotNull String name) {
		// Returns a new definition and leaves this one unchanged.
		return new OriginDefinition(name, address);
	}

	@NotNull
	public OriginDefinition withAddress(@NotNull OrderAddress address) {
		return new OriginDefinition(originName, address);
	}

	/**
	 * The name, as shown in lists of origins.
	 */
	@Override
	public String toString() {
		return originName;
	}
}
