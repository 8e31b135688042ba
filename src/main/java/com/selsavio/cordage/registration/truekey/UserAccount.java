package com.selsavio.cordage.registration.truekey;

import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The customer account a licence key belongs to, as kept on the key server.
 */
public class UserAccount {

	public final int id;
	@Nullable
	public final OrderAddress address;
	@Nullable
	public final String accountLink;
	/**
	 * Whether the customer is locked out of UPS services.
	 */
	public final boolean upsLocked;

	/**
	 * Fields are final, so a changed account is a new object; see withAddress.
	 */
	public UserAccount(int id, @Nullable OrderAddress address, @Nullable String accountLink, boolean upsLocked) {
		this.id = id;
		this.address = address;
		this.accountLink = accountLink;
		this.upsLocked = upsLocked;
	}

	/**
	 * An account made this way has no account link and is not locked out of UPS.
	 */
	public UserAccount(int id, @Nullable OrderAddress address) {
		this(id, address, null, false);
	}

	/**
	 * The same account with another address.
	 */
	@NotNull
	public UserAccount withAddress(@Nullable OrderAddress address) {
		// Keeps the id, link and lock flag; only the address changes.
		return new UserAccount(id, address, accountLink, upsLocked);
	}
}
