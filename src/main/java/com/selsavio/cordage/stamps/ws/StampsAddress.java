/*
 * Holds an address in the fields the Stamps.com web service names. fromOrderAddress fills those
 * fields from an order address using trimmed text. appendTo writes them into a SOAP message as
 * child elements, in a fixed order.
 */
package com.selsavio.cordage.stamps.ws;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;

/**
 * An address as the Stamps.com web service takes it.
 */
public class StampsAddress {
	/**
	 * Every field starts empty, so an unset field leaves out its element rather than sending null.
	 */
	@NotNull public String fullName = "";
	@NotNull public String company = "";
	@NotNull public String address1 = "";
	@NotNull public String address2 = "";
	@NotNull public String city = "";
	@NotNull public String state = "";
	@NotNull public String zipCode = "";
	@NotNull public String country = "";
	@NotNull public String phoneNumber = "";
	@NotNull public String email = "";

	@NotNull
	public static StampsAddress fromOrderAddress(@NotNull OrderAddress address) {
		StampsAddress a = new StampsAddress();
		// The names are trimmed, joined by a space, then trimmed again, so a missing part leaves
		// no stray space: first "" and last "Smith" give "Smith".
		a.fullName = (CoreUtil.trimmedText(address.getNameFirst()) + " " + CoreUtil.trimmedText(address.getNameLast())).trim();
		a.company = CoreUtil.trimmedText(address.getCompany());
		a.address1 = CoreUtil.trimmedText(address.getAddress1());
		// The apartment line goes into address2.
		a.address2 = CoreUtil.trimmedText(address.getAddressApt());
		a.city = CoreUtil.trimmedText(address.getCity());
		a.state = CoreUtil.trimmedText(address.getState());
		a.zipCode = CoreUtil.trimmedText(address.getZip());
		a.country = CoreUtil.trimmedText(address.getCountryString());
		a.phoneNumber = CoreUtil.trimmedText(address.getPhone());
		a.email = CoreUtil.trimmedText(address.getEmail());
		return a;
	}

	/**
	 * Writes the address as the children of an element of the given name.
	 */
	void appendTo(@NotNull SoapMessage message, @NotNull String elementName) {
		// SoapMessage.element skips empty values, so any empty field produces no element at all.
		// The enclosing element is still written even when every field is empty.
		message.open(elementName)
				.element("FullName", fullName)
				.element("Company", company)
				.element("Address1", address1)
				.element("Address2", address2)
				.element("City", city)
				.element("State", state)
				.element("ZIPCode", zipCode)
				.element("Country", country)
				.element("PhoneNumber", phoneNumber)
				.element("EmailAddress", email)
				.close(elementName);
	}
}
