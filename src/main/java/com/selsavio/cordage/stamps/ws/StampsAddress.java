package com.selsavio.cordage.stamps.ws;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An address as the Stamps.com web service takes it.
 */
public class StampsAddress {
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
		a.fullName = (text(address.getNameFirst()) + " " + text(address.getNameLast())).trim();
		a.company = text(address.getCompany());
		a.address1 = text(address.getAddress1());
		a.address2 = text(address.getAddressApt());
		a.city = text(address.getCity());
		a.state = text(address.getState());
		a.zipCode = text(address.getZip());
		a.country = text(address.getCountryString());
		a.phoneNumber = text(address.getPhone());
		a.email = text(address.getEmail());
		return a;
	}

	/**
	 * Writes the address as the children of an element of the given name.
	 */
	void appendTo(@NotNull SoapMessage message, @NotNull String elementName) {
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

	@NotNull
	static String text(@Nullable Object value) {
		if (value == null)
			return "";
		if (value instanceof DBString)
			return ((DBString) value).toString("").trim();
		return value.toString().trim();
	}
}
