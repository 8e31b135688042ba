package com.selsavio.orders;

import com.google.common.base.Equivalence;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.model.DatabaseModelEntryProperty;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.shipping.USStates;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * An address of an order (ship to, bill to or ship from, told apart by its type), or an address
 * book entry when it belongs to no order: one row of the addresses table. Ship origins keep their
 * address in the settings, serialized.
 */
public class OrderAddress extends DatabaseModelEntry<OrderAddress> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Single-letter codes stored in the type column; the same table holds all three kinds, and
	 * address book entries too.
	 */
	public static final DBString SHIPPING_ADDRESS_TYPE = DBString.of("s");
	public static final DBString BILLING_ADDRESS_TYPE = DBString.of("b");
	public static final DBString FROM_ADDRESS_TYPE = DBString.of("f");

	/**
	 * Columns of the addresses table; trueid must stay at index 1, the peer relies on it. The
	 * visible properties are the ones that make up the address itself.
	 */
	public static final DatabaseModelEntryMeta<OrderAddress> META = new DatabaseModelEntryMeta<OrderAddress>("addresses",
			new String[] { "internalid", "trueid", "type", "company", "nameFirst", "nameLast", "address1", "address2",
					"city", "state", "zip", "country", "phone", "email", "residential", "validated" },
			new String[] { "-Pk", "-trueid", "-type", "company", "nameFirst", "nameLast", "address1", "addressApt",
					"city", "state", "zip", "countryString", "phone", "email", "residential", "-validated" },
			OrderAddress.class);

	/**
	 * Two addresses are visually equivalent when all their visible properties are equal, whatever
	 * order, type or row they belong to.
	 */
	public static final Equivalence<OrderAddress> visualEquivalence = new Equivalence<OrderAddress>() {
		// Compares the visible values in META order, so residential counts and validated, type and
		// trueid do not.
		@Override
		protected boolean doEquivalent(@NotNull OrderAddress a, @NotNull OrderAddress b) {
			return a.visibleValues().equals(b.visibleValues());
		}

		@Override
		protected int doHash(@NotNull OrderAddress address) {
			return address.visibleHash();
		}
	};

	/**
	 * Matched whole against the trimmed, upper-cased city or state, so "apo" matches but "APO AE"
	 * as a city does not.
	 */
	private static final String[] MILITARY_CITIES = { "APO", "FPO", "DPO" };
	private static final String[] MILITARY_STATES = { "AA", "AE", "AP" };

	@NotNull private DBLong trueid = DBLong.of();
	@NotNull private DBString type = DBString.of();
	@NotNull private DBString company = DBString.of();
	@NotNull private DBString nameFirst = DBString.of();
	@NotNull private DBString nameLast = DBString.of();
	@NotNull private DBString address1 = DBString.of();
	@NotNull private DBString addressApt = DBString.of();
	@NotNull private DBString city = DBString.of();
	@NotNull private DBString state = DBString.of();
	@NotNull private DBString zip = DBString.of();
	@NotNull private DBString countryString = DBString.of();
	@NotNull private DBString phone = DBString.of();
	@NotNull private DBString email = DBString.of();
	@NotNull private DBBoolean residential = DBBoolean.of();
	/**
	 * Validated starts as false rather than unset, unlike residential, which stays unset until
	 * known.
	 */
	@NotNull private DBBoolean validated = DBBoolean.of(false);

	public OrderAddress() {
	}

	public OrderAddress(@NotNull DBString type) {
		this.type = type;
	}

	/**
	 * An address with the given values, of no type yet; residential unknown, not validated.
	 */
	public OrderAddress(@NotNull DBString company, @NotNull DBString nameFirst, @NotNull DBString nameLast,
			@NotNull DBString address1, @NotNull DBString addressApt, @NotNull DBString city, @NotNull DBString state,
			@NotNull DBString zip, @NotNull DBString countryString, @NotNull DBString phone, @NotNull DBString email) {
		this(company, nameFirst, nameLast, address1, addressApt, city, state, zip, countryString, phone, email,
				DBBoolean.of(), DBBoolean.of(false));
	}

	public OrderAddress(@NotNull DBString company, @NotNull DBString nameFirst, @NotNull DBString nameLast,
			@NotNull DBString address1, @NotNull DBString addressApt, @NotNull DBString city, @NotNull DBString state,
			@NotNull DBString zip, @NotNull DBString countryString, @NotNull DBString phone, @NotNull DBString email,
			@NotNull DBBoolean residential) {
		this(company, nameFirst, nameLast, address1, addressApt, city, state, zip, countryString, phone, email,
				residential, DBBoolean.of(false));
	}

	public OrderAddress(@NotNull DBString company, @NotNull DBString nameFirst, @NotNull DBString nameLast,
			@NotNull DBString address1, @NotNull DBString addressApt, @NotNull DBString city, @NotNull DBString state,
			@NotNull DBString zip, @NotNull DBString countryString, @NotNull DBString phone, @NotNull DBString email,
			@NotNull DBBoolean residential, @NotNull DBBoolean validated) {
		this.company = company;
		this.nameFirst = nameFirst;
		this.nameLast = nameLast;
		this.address1 = address1;
		this.addressApt = addressApt;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.countryString = countryString;
		this.phone = phone;
		this.email = email;
		this.residential = residential;
		this.validated = validated;
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderAddress> getMeta() {
		return META;
	}

	/**
	 * @return the value of the named property, e.g. "nameFirst"
	 * @throws IllegalArgumentException if the address has no such property
	 */
	@Nullable
	public Object get(@NotNull String propertyName) {
		// Looked up by property name, not column name: "addressApt" works, "address2" throws.
		DatabaseModelEntryProperty<OrderAddress> property = META._propertyByName.get(propertyName);
		if (property == null) {
			throw new IllegalArgumentException("No address property '" + propertyName + "'.");
		}
		return property.get(this);
	}

	// ---- properties ----

	@NotNull public DBLong getTrueid() { return trueid; }
	/**
	 * Every setter passes its property name as text, so that text must match the property name in
	 * META.
	 */
	public void setTrueid(@NotNull DBLong trueid) { setIfNeeded("trueid", trueid); }

	@NotNull public DBString getType() { return type; }
	public void setType(@NotNull DBString type) { setIfNeeded("type", type); }

	@NotNull public DBString getCompany() { return company; }
	public void setCompany(@NotNull DBString company) { setIfNeeded("company", company); }

	@NotNull public DBString getNameFirst() { return nameFirst; }
	public void setNameFirst(@NotNull DBString nameFirst) { setIfNeeded("nameFirst", nameFirst); }

	@NotNull public DBString getNameLast() { return nameLast; }
	public void setNameLast(@NotNull DBString nameLast) { setIfNeeded("nameLast", nameLast); }

	/**
	 * Sets first and last name from a full name: the last word is the last name, the words before
	 * it the first name.
	 */
	public void setName(@NotNull DBString name) {
		// Example: "Mary Ann  Smith" gives first "Mary Ann" and last "Smith"; "Cher" gives first
		// "Cher" and an empty last name. After the trim a blank is never at index 0, so space is
		// -1 or greater than 0.
		String full = name.toString("").trim();
		int space = full.lastIndexOf(' ');
		setNameFirst(DBString.of(space > 0 ? full.substring(0, space).trim() : full, true));
		setNameLast(DBString.of(space > 0 ? full.substring(space + 1) : "", true));
	}

	/**
	 * First and last name separated by a blank; unset when both are empty.
	 */
	@NotNull
	public DBString getName() {
		// Blank parts are dropped, so a lone last name yields no leading blank.
		String name = StringUtils.join(nonEmpty(nameFirst, nameLast), " ");
		return DBString.of(name, true);
	}

	@NotNull public DBString getAddress1() { return address1; }
	public void setAddress1(@NotNull DBString address1) { setIfNeeded("address1", address1); }

	/** The second address line (apartment, suite, floor). */
	@NotNull public DBString getAddressApt() { return addressApt; }
	public void setAddressApt(@NotNull DBString addressApt) { setIfNeeded("addressApt", addressApt); }

	@NotNull public DBString getCity() { return city; }
	public void setCity(@NotNull DBString city) { setIfNeeded("city", city); }

	@NotNull public DBString getState() { return state; }
	public void setState(@NotNull DBString state) { setIfNeeded("state", state); }

	/**
	 * Sets the state from a two-letter abbreviation: the state's name when it is a known US
	 * state, else the abbreviation as given.
	 */
	public void setStateByAbbreviation(@NotNull DBString abbreviation) {
		// An unknown or unset abbreviation, such as "XX", is stored as given.
		String name = USStates.getStateName(abbreviation.toString(null));
		setState(name != null ? DBString.of(name) : abbreviation);
	}

	@NotNull public DBString getZip() { return zip; }
	public void setZip(@NotNull DBString zip) { setIfNeeded("zip", zip); }

	/** The country as entered, usually its name. */
	@NotNull public DBString getCountryString() { return countryString; }
	public void setCountryString(@NotNull DBString countryString) { setIfNeeded("countryString", countryString); }

	@NotNull public DBString getPhone() { return phone; }
	public void setPhone(@NotNull DBString phone) { setIfNeeded("phone", phone); }

	@NotNull public DBString getEmail() { return email; }
	public void setEmail(@NotNull DBString email) { setIfNeeded("email", email); }

	/** Unset when it is not known whether the address is residential. */
	@NotNull public DBBoolean getResidential() { return residential; }
	public void setResidential(@NotNull DBBoolean residential) { setIfNeeded("residential", residential); }

	/** Whether the address passed an address validation. */
	@NotNull public DBBoolean getValidated() { return validated; }
	public void setValidated(@NotNull DBBoolean validated) { setIfNeeded("validated", validated); }

	// ---- state ----

	/**
	 * @return true when none of the texts of the address (names, street, city, ...) is filled in;
	 *      the residential flag does not count
	 */
	public boolean isEmpty() {
		// Only visible properties are checked, so type, trueid and validated never make an address
		// count as set.
		for (DatabaseModelEntryProperty property : META._visibleProperties) {
			Object value = property.get(this);
			if (value instanceof DBString && ((DBString) value).isNotEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isSet() {
		return !isEmpty();
	}

	/**
	 * An address cannot be shipped to without a recipient (name or company), a street, a city and,
	 * where the country uses one, a postal code.
	 */
	public boolean isIncomplete() {
		boolean hasRecipient = company.isNotEmpty() || nameFirst.isNotEmpty() || nameLast.isNotEmpty();
		// The zip is only required when the country does not list it as optional; an unset country
		// is passed as null.
		boolean zipMissing = zip.isEmpty() && !ISOCountry.hasOptionalZipCode(countryString.toString(null));
		return !hasRecipient || address1.isEmpty() || city.isEmpty() || zipMissing;
	}

	/**
	 * Military addresses: city APO, FPO or DPO, or state AA, AE or AP.
	 */
	public boolean isAPOFPO() {
		String c = city.toString("").trim().toUpperCase(Locale.US);
		String s = state.toString("").trim().toUpperCase(Locale.US);
		for (String militaryCity : MILITARY_CITIES) {
			if (c.equals(militaryCity)) return true;
		}
		for (String militaryState : MILITARY_STATES) {
			if (s.equals(militaryState)) return true;
		}
		return false;
	}

	@NotNull
	private List<Object> visibleValues() {
		// Values come in META order; visualEquivalence and visibleHash both depend on this same
		// order.
		List<Object> values = new ArrayList<>();
		for (DatabaseModelEntryProperty property : META._visibleProperties) {
			values.add(property.get(this));
		}
		return values;
	}

	/**
	 * A hash of the visible properties, consistent with {@link #visualEquivalence}.
	 */
	public int visibleHash() {
		return visibleValues().hashCode();
	}

	/**
	 * A copy of all properties as a new address that belongs to no row and no order.
	 */
	@NotNull
	@Override
	public OrderAddress clone() {
		// Only the type, the visible properties and validated are copied; trueid and the primary
		// key stay at their defaults.
		OrderAddress copy = new OrderAddress(type);
		for (DatabaseModelEntryProperty property : META._visibleProperties) {
			copy.set(property, property.get(this));
		}
		// Validated is not a visible property, so the loop above skips it.
		copy.setValidated(validated);
		return copy;
	}

	// ---- text ----

	@NotNull
	private List<String> lines() {
		// Example: company "Shop", name "Jo Lee", street "1 Main St", city "Springfield", state
		// "IL", zip "62701", country "US" give the lines "Shop", "Jo Lee", "1 Main St",
		// "Springfield, IL 62701", "US". Empty parts leave no line, and a city without a state
		// gives "Springfield 62701".
		List<String> lines = new ArrayList<>();
		String name = StringUtils.join(nonEmpty(nameFirst, nameLast), " ");
		addIfNotEmpty(lines, company.toString(""));
		addIfNotEmpty(lines, name);
		addIfNotEmpty(lines, address1.toString(""));
		addIfNotEmpty(lines, addressApt.toString(""));
		String cityState = StringUtils.join(nonEmpty(city, state), ", ");
		// The city and state text is wrapped again only so that nonEmpty can drop it when both are
		// blank.
		addIfNotEmpty(lines, StringUtils.join(nonEmpty(DBString.of(cityState), zip), " "));
		addIfNotEmpty(lines, countryString.toString(""));
		return lines;
	}

	@NotNull
	private static List<String> nonEmpty(@NotNull DBString... values) {
		List<String> r = new ArrayList<>();
		for (DBString v : values) {
			addIfNotEmpty(r, v.toString(""));
		}
		return r;
	}

	private static void addIfNotEmpty(@NotNull List<String> list, @NotNull String s) {
		// Blank values are skipped, and kept values are stored trimmed.
		if (!s.trim().isEmpty()) {
			list.add(s.trim());
		}
	}

	/**
	 * The address on one line, parts separated by commas.
	 */
	@NotNull
	public String toOneLine() {
		return StringUtils.join(lines(), ", ");
	}

	/**
	 * The address on one line, or the given text when it is empty.
	 */
	@NotNull
	public String toDisplayString(@NotNull String notSetValue) {
		// Emptiness is judged by the texts only, so an address with just the residential flag set
		// still shows notSetValue.
		return isEmpty() ? notSetValue : toOneLine();
	}

	/**
	 * The address as it is written on an envelope, one part per line.
	 */
	@NotNull
	public String toParagraphString() {
		return StringUtils.join(lines(), "\n");
	}

	// ---- JSON ----

	/**
	 * The visible properties of the address, keyed by property name; unset values are left out.
	 */
	@NotNull
	public static JSONObject toJSONObject(@NotNull OrderAddress address) {
		JSONObject json = new JSONObject();
		for (DatabaseModelEntryProperty property : META._visibleProperties) {
			Object value = property.get(address);
			// Booleans are written as JSON booleans and texts as JSON strings. A set but empty
			// text is kept, while unset values are left out.
			if (value instanceof DBBoolean) {
				if (((DBBoolean) value).isSet()) json.put(property.name, ((DBBoolean) value).booleanValue());
			} else if (value instanceof DBString && ((DBString) value).isSet()) {
				json.put(property.name, value.toString());
			}
		}
		return json;
	}

	/**
	 * The reverse of {@link #toJSONObject(OrderAddress)}: a new address without type or order.
	 */
	@NotNull
	public static OrderAddress fromJSONObject(@NotNull JSONObject json) {
		OrderAddress address = new OrderAddress();
		for (DatabaseModelEntryProperty property : META._visibleProperties) {
			// Missing or null keys keep the default of a new address: unset texts and residential,
			// validated false. Validated is not visible, so it is never read from JSON.
			if (!json.has(property.name) || json.isNull(property.name)) continue;
			if (property.type == DBBoolean.class) {
				address.set(property, DBBoolean.of(json.getBoolean(property.name)));
			} else if (property.type == DBString.class) {
				address.set(property, DBString.of(json.getString(property.name)));
			}
		}
		return address;
	}
}
