package com.selsavio.cordage.addressbook;

import com.selsavio.cordage.mapwizard.ImportMap;
import com.selsavio.cordage.mapwizard.LinkDestination;

import org.jetbrains.annotations.NotNull;

/**
 * A map that imports address book contacts from the columns of a CSV file or an ODBC table.
 */
public class AddressBookMap extends ImportMap {

	/**
	 * Each destination is one field a column can be linked to. A new one must also be added to
	 * fields below, which sets the order the wizard shows.
	 */
	public static final LinkDestination FULL_NAME = new LinkDestination("Full Name");
	public static final LinkDestination FIRST_NAME = new LinkDestination("First Name");
	public static final LinkDestination LAST_NAME = new LinkDestination("Last Name");
	public static final LinkDestination COMPANY = new LinkDestination("Company");
	public static final LinkDestination EMAIL = new LinkDestination("E-mail");
	public static final LinkDestination PHONE = new LinkDestination("Phone");
	public static final LinkDestination ADDRESS = new LinkDestination("Address");
	public static final LinkDestination ADDRESS_APT = new LinkDestination("Address 2");
	public static final LinkDestination CITY = new LinkDestination("City");
	public static final LinkDestination STATE_NAME = new LinkDestination("State");
	public static final LinkDestination STATE_ABBR = new LinkDestination("State Abbreviation");
	public static final LinkDestination ZIP = new LinkDestination("Zip");
	public static final LinkDestination COUNTRY = new LinkDestination("Country");

	/** The fields a contact is imported into, in the order the map wizard shows them. */
	public static final LinkDestination[] fields = { FULL_NAME, FIRST_NAME, LAST_NAME, COMPANY, EMAIL, PHONE,
			ADDRESS, ADDRESS_APT, CITY, STATE_NAME, STATE_ABBR, ZIP, COUNTRY };

	/**
	 * The name is the map's identity: copy() reuses it, so a saved copy replaces this map.
	 */
	public AddressBookMap(@NotNull String name) {
		super(name);
	}

	/**
	 * @return an editable copy of the map; saving it replaces this map
	 */
	@NotNull
	public AddressBookMap copy() {
		// Same name as this map, so saving the copy takes this map's place. copyInto() carries
		// over the rest of the map.
		AddressBookMap copy = new AddressBookMap(getName());
		copyInto(copy);
		return copy;
	}

	@Override
	@NotNull
	public String getIntroText() {
		// The wizard shows this text to the user. It promises that separate first and last name
		// columns win over a split full name, so the import must keep that rule.
		return "This wizard links the columns of your CSV file or ODBC table to the fields of the address book. "
				+ "Pick the source, then choose for each address field the column it is read from. "
				+ "A full name column is split into first and last name; separate first and last name columns take precedence.";
	}
}
