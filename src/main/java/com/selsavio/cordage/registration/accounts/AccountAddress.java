package com.selsavio.cordage.registration.accounts;

import com.selsavio.orders.OrderAddress;

/**
 * The address an account is registered with at its carrier.
 */
public class AccountAddress extends OrderAddress {

	public AccountAddress() {
		super();
	}
}
