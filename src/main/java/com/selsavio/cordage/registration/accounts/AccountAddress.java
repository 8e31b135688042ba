package com.selsavio.cordage.registration.accounts;

import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;

/**
 * The address an account is registered with at its carrier.
 */
public class AccountAddress extends OrderAddress {

	public AccountAddress() {
		super();
	}

	/**
	 * Takes the name, company, street, city, state, zip, country, phone and e-mail of another
	 * address.
	 */
	protected void copyFrom(@NotNull OrderAddress other) {
		// Only these fields are copied. Any other field of this address is left as it was.
		setNameFirst(other.getNameFirst());
		setNameLast(other.getNameLast());
		setCompany(other.getCompany());
		setAddress1(other.getAddress1());
		setAddressApt(other.getAddressApt());
		setCity(other.getCity());
		setState(other.getState());
		setZip(other.getZip());
		setCountryString(other.getCountryString());
		setPhone(other.getPhone());
		setEmail(other.getEmail());
	}
}
