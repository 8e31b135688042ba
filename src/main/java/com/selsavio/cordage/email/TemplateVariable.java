/*
 * Lists the order values an e-mail template can fill. Each constant overrides valueFor to read one
 * part of the Order and returns an empty string where the part is unset, so TemplateEngine always
 * has a string to escape and insert. A tag is built from the constant's name, and the description
 * is the name shown to users. TemplateEngine walks values() in declaration order and fills only
 * the tags that the HTML contains.
 */
package com.selsavio.cordage.email;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.orders.OrderService;

import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The order values an e-mail template can hold. In a template each is written as its tag, e.g.
 * "{{order_number}}", which the TemplateEngine replaces with the order's value.
 */
public enum TemplateVariable
{
	ORDER_NUMBER("Order Number") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getOrderNumber().toString("");
		}
	},
	SHIP_VIA("Ship Via") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShipVia().toString("");
		}
	},
	SHIP_TYPE("Ship Type") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShipType().toString("");
		}
	},
	SHIP_DATE("Ship Date") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			// An unset ship time gives an empty string rather than a formatted date. A set time is
			// multiplied by 1000 because Date takes milliseconds, and it is formatted in the
			// default locale's medium style.
			if (!o.getShipTime().isSet())
				return "";
			// The ship time is kept in epoch seconds.
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(o.getShipTime().longValue() * 1000));
		}
	},
	TRACKING_NUMBERS("Tracking Numbers") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			String numbers = OrderService.getTrackingNumbers(o);
			// A null from OrderService becomes an empty string, so that valueFor keeps its NotNull
			// contract.
			return numbers != null ? numbers : "";
		}
	},
	SHIP_TO_NAME("Ship To Name") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getName().toString("");
		}
	},
	SHIP_TO_COMPANY("Ship To Company") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getCompany().toString("");
		}
	},
	SHIP_TO_ADDRESS("Ship To Address") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			String address = o.getShippingAddress().getAddress1().toString("");
			String apt = o.getShippingAddress().getAddressApt().toString("");
			// The apartment is added after one space only when it is present. For example, "12
			// Main St" and "4B" give "12 Main St 4B", and an empty apartment leaves the address
			// unchanged.
			return apt.isEmpty() ? address : address + " " + apt;
		}
	},
	SHIP_TO_CITY("Ship To City") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getCity().toString("");
		}
	},
	SHIP_TO_STATE("Ship To State") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getState().toString("");
		}
	},
	SHIP_TO_ZIP("Ship To Zip") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getZip().toString("");
		}
	},
	SHIP_TO_COUNTRY("Ship To Country") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getCountryString().toString("");
		}
	},
	SHIP_TO_PHONE("Ship To Phone") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			return o.getShippingAddress().getPhone().toString("");
		}
	},
	ITEMS("Items") {
		@NotNull
		@Override
		String valueFor(@NotNull Order o)
		{
			StringBuilder sb = new StringBuilder();
			// Each item gets one line, with newlines only between items, which TemplateEngine
			// turns into <br>. For example, quantity 2, part "R-10" and description "Rope" give "2
			// x R-10 - Rope". An empty description drops the " - ".
			for (OrderItem item : o.getItems()) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(item.getQuantity()).append(" x ").append(item.getPartNumber().toString(""));
				String description = item.getDescription().toString("");
				if (!description.isEmpty())
					sb.append(" - ").append(description);
			}
			return sb.toString();
		}
	},
	/**
	 * This semicolon ends the constant list, so the field and methods below can follow it.
	 */
	;

	@NotNull
	private final String description;

	/**
	 * The description is the text that toString returns and the key that findByDescription
	 * matches.
	 */
	TemplateVariable(@NotNull String description)
	{
		this.description = description;
	}

	/**
	 * The order's value for this variable, as plain text.
	 */
	@NotNull
	abstract String valueFor(@NotNull Order o);

	/**
	 * The tag that stands for this variable in a template.
	 */
	@NotNull
	public String getTemplate()
	{
		// The tag is the constant's name in lower case, inside double braces. For example,
		// SHIP_TO_ZIP gives "{{ship_to_zip}}". Renaming a constant therefore changes its tag, and
		// templates that use the old tag stop being filled.
		return "{{" + name().toLowerCase() + "}}";
	}

	@NotNull
	public String getDescription()
	{
		return description;
	}

	/**
	 * The variable with the given description, or null.
	 */
	@Nullable
	public static TemplateVariable findByDescription(@Nullable String description)
	{
		for (TemplateVariable v : values()) {
			// The match is exact and case-sensitive, and the first match wins. A null argument
			// never matches, so it yields null.
			if (v.description.equals(description))
				return v;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
