/*
 * Reads and writes one order's UPS options, each kept as a string in a custom field of the order
 * named by the constants below. The instance methods wrap a single Order. Where the order has no
 * value of its own, they derive the effective value from the shipping account, or from the
 * module's active account. The static FieldDescription factories build editor fields. Their
 * accessors turn editor values into stored strings and back, and pass null to setCustom when a
 * value is empty or not recognized. International contacts are StoredAddress objects that load
 * from a custom field and write the whole address back as JSON after each later change.
 */
package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The UPS options of an order, kept in its custom fields: Saturday delivery, notification
 * e-mails, the international forms and contacts, and the SurePost and Mail Innovations options.
 */
public class UPSOrder {

	/**
	 * These are the names of the custom fields the options are stored under; renaming one leaves
	 * values already stored under the old name unread.
	 */
	public static final String NOTIFICATION_EMAILS = "UPS_NOTIFICATION_EMAILS";
	public static final String COMMERCIAL_INVOICE = "UPS_COMMERCIAL_INVOICE";
	public static final String SED_FORM = "UPS_SED_FORM";
	public static final String NAFTA_FORM = "UPS_NAFTA_FORM";
	public static final String ON_CALL_AIR = "UPS_ON_CALL_AIR";
	public static final String USPS_ENDORSEMENT = "UPS_USPS_ENDORSEMENT";
	public static final String CN22_FORM_TYPE = "UPS_CN22_FORM_TYPE";
	public static final String CN22_OTHER_DESCRIPTION = "UPS_CN22_OTHER_DESCRIPTION";
	public static final String PRODUCER_OPTION = "UPS_INTL_CONTACTS_PRODUCER_OPTION";
	public static final String PRODUCER = "UPS_INTL_CONTACTS_PRODUCER";
	public static final String ULTIMATE_CONSIGNEE = "UPS_INTL_CONTACTS_ULTIMATE_CONSIGNEE";

	/**
	 * These are the two editor choices of the apply-form fields; the order stores "true" or
	 * "false" in their place, never this text.
	 */
	private static final String APPLY = "Apply";
	private static final String DONT_APPLY = "Don't Apply";

	/** The UPS services that can deliver on Saturday. */
	@NotNull
	private static final String[] SATURDAY_SERVICES = { "UPS Next Day Air", "UPS Next Day Air Early", "UPS 2nd Day Air",
			"UPS Worldwide Express", "UPS Worldwide Express Plus", "UPS Worldwide Saver" };

	/**
	 * The three fields are built once when the class loads and are shared by every order; each
	 * accessor gets the target order on every call, so no order is captured.
	 */
	@NotNull
	public static final FieldDescription commercialInvoiceFieldDescription = applyFormField("Commercial Invoice", COMMERCIAL_INVOICE);
	@NotNull
	public static final FieldDescription sedFieldDescription = applyFormField("Shipper's Export Declaration", SED_FORM);
	@NotNull
	public static final FieldDescription naftaFieldDescription = applyFormField("NAFTA Certificate of Origin", NAFTA_FORM);

	/**
	 * Who the producer of the goods is, as the NAFTA certificate states it.
	 */
	public static class ProducerOption extends Option {
		private static final long serialVersionUID = 1L;

		/**
		 * This must stay above the constants, because static fields initialize in textual order
		 * and each constructor adds itself to values; moved below them, values would still be null
		 * and the first constructor would throw NullPointerException.
		 */
		@NotNull
		public static final OptionList<ProducerOption> values = new OptionList<ProducerOption>();

		/**
		 * getProducerOption finds the stored option again by these codes, so they must stay
		 * unique.
		 */
		public static final ProducerOption NO_INFO = new ProducerOption("Available upon request", "01");
		public static final ProducerOption VARIOUS = new ProducerOption("Various", "02");
		public static final ProducerOption SAME_AS_EXPORTER = new ProducerOption("Same as Exporter", "03");
		public static final ProducerOption PRODUCER_INFO = new ProducerOption("Producer's Information", "04");

		/** The text shown to the user. */
		@NotNull
		public final String description;
		/**
		 * The code is kept here so that byCode can compare it directly.
		 */
		@NotNull
		private final String code;

		private ProducerOption(@NotNull String description, @NotNull String code) {
			super(description, code);
			this.description = description;
			this.code = code;
			// Only the four constants call this, so values holds exactly those four, in
			// declaration order.
			values.add(this);
		}

		@Nullable
		static ProducerOption byCode(@Nullable String code) {
			// This is a linear scan; a null or unknown code matches nothing, because
			// code.equals(null) is false, and the method returns null.
			for (Object o : values.array())
				if (((ProducerOption) o).code.equals(code))
					return (ProducerOption) o;
			return null;
		}
	}

	/**
	 * A party of an international shipment, whose address is kept in a custom field of the order.
	 */
	public static class Contact {
		@NotNull
		private final OrderAddress address;

		Contact(@NotNull Order order, @NotNull String customName) {
			// Each Contact copies the stored address at construction, so two Contacts made by
			// separate calls do not see each other's later changes except through the order.
			address = new StoredAddress(order, customName);
		}

		/** @return the party's address; changes to it are kept in the order */
		@NotNull
		public OrderAddress getAddress() {
			return address;
		}
	}

	/**
	 * An address that writes itself to a custom field of the order whenever it changes.
	 */
	private static class StoredAddress extends OrderAddress {
		private static final long serialVersionUID = 1L;

		@NotNull
		private final transient Order order;
		@NotNull
		private final String customName;
		/**
		 * Stays true while the constructor copies the stored fields, so that those setter calls do
		 * not write back to the order; it turns false at the end of the constructor.
		 */
		private boolean loading = true;

		StoredAddress(@NotNull Order order, @NotNull String customName) {
			this.order = order;
			this.customName = customName;
			OrderAddress stored = order.getOrderAddressFromCustomProperty(customName);
			// When nothing is stored, the address keeps OrderAddress's initial values until set.
			if (stored != null) {
				setCompany(stored.getCompany());
				setNameFirst(stored.getNameFirst());
				setNameLast(stored.getNameLast());
				setAddress1(stored.getAddress1());
				setAddressApt(stored.getAddressApt());
				setCity(stored.getCity());
				setState(stored.getState());
				setZip(stored.getZip());
				setCountryString(stored.getCountryString());
				setPhone(stored.getPhone());
				setEmail(stored.getEmail());
				setResidential(stored.getResidential());
			}
			loading = false;
		}

		@Override
		protected void setIfNeeded(@NotNull String propertyName, @Nullable Object value) {
			// Calls super first, so the JSON written next serializes the address after super has
			// applied the change.
			super.setIfNeeded(propertyName, value);
			if (!loading)
				order.setCustom(customName, OrderAddress.toJSONObject(this).toString());
		}
	}

	@NotNull
	private final Order order;

	public UPSOrder(@NotNull Order order) {
		this.order = order;
	}

	/** @return whether the order is set for Saturday delivery; false when not set */
	@NotNull
	public Boolean getEffectiveSaturdayDelivery() {
		return DBBoolean.of(order.getCustom(Order.CustomNames.SATURDAY_DELIVERY.getName())).booleanValue(false);
	}

	/** Whether the order's service delivers on Saturday. */
	public boolean isSaturdayDeliveryAvailable() {
		// The service name is compared exactly and case-sensitively with SATURDAY_SERVICES; for
		// example "UPS Ground" matches nothing and gives false.
		String service = CoreOrderService.getModulesShipType(order).getName().toString();
		for (String s : SATURDAY_SERVICES)
			if (s.equals(service))
				return true;
		return false;
	}

	/** Whether the order has notification e-mails of its own. */
	public boolean isGlobalNotificationSettingsOverriden() {
		String emails = order.getCustom(NOTIFICATION_EMAILS);
		// Null and "" both count as not overridden; setNotificationEmailAddresses stores null for
		// an empty value, so clearing the e-mails restores the account's.
		return emails != null && !emails.isEmpty();
	}

	public void setNotificationEmailAddresses(@NotNull DBString emails) {
		order.setCustom(NOTIFICATION_EMAILS, emails.isEmpty() ? null : emails.toString());
	}

	/**
	 * The e-mails the account notifies: the recipient's when it notifies the recipient, the
	 * shipper's when it notifies the shipper, comma separated.
	 */
	@NotNull
	public DBString getGlobalNotificationEmails() {
		// The shipping account is used when it is a UPSAccount; otherwise the module's active
		// account; if neither is a UPSAccount, the result is empty.
		Account account = CoreOrderService.getShippingAccount(order);
		if (!(account instanceof UPSAccount))
			account = UPSOnlineShipModule.instance().getActiveAccount();
		if (!(account instanceof UPSAccount))
			return DBString.of();
		UPSAccount upsAccount = (UPSAccount) account;
		StringBuilder emails = new StringBuilder();
		OrderAddress to = order.getShippingAddress();
		// Example: with both notifications on, the recipient "a@x" and the shipper "b@y" give
		// "a@x,b@y"; with only the shipper's, "b@y", because the comma is added only after an
		// earlier e-mail.
		if (upsAccount.isNotifyRecipient() && to != null && to.getEmail().isNotEmpty())
			emails.append(to.getEmail().toString());
		DBString shipperEmail = upsAccount.getAddress().getEmail();
		if (upsAccount.isNotifyShipper() && shipperEmail.isNotEmpty()) {
			if (emails.length() > 0)
				emails.append(',');
			emails.append(shipperEmail.toString());
		}
		return emails.length() > 0 ? DBString.of(emails.toString()) : DBString.of();
	}

	/** @return the order's own notification e-mails when it has them, else the account's */
	@NotNull
	public DBString getEffectiveNotificationEmails() {
		// When the order has its own e-mails, no account is consulted.
		return isGlobalNotificationSettingsOverriden() ? DBString.of(order.getCustom(NOTIFICATION_EMAILS))
				: getGlobalNotificationEmails();
	}

	@NotNull
	public Contact getProducer() {
		// Each call returns a new Contact read from the order at that moment.
		return new Contact(order, PRODUCER);
	}

	@NotNull
	public Contact getUltimateConsignee() {
		return new Contact(order, ULTIMATE_CONSIGNEE);
	}

	@Nullable
	public ProducerOption getProducerOption() {
		// A missing or unknown code gives null.
		return ProducerOption.byCode(order.getCustom(PRODUCER_OPTION));
	}

	public void setProducerOption(@Nullable ProducerOption option) {
		// Passing null clears the stored option.
		order.setCustom(PRODUCER_OPTION, option == null ? null : String.valueOf(option.getCode()));
	}

	/** Whether the order's air shipment is picked up on call; false when not set. */
	@NotNull
	public static FieldDescription getOnCallAirFieldDescription() {
		return FieldDescription.builder()
				.setDisplayName("On Call Air Pickup")
				.setEditorValueClass(Boolean.class)
				.setProperty("onCallAir", Boolean.class)
				.setAccessor(new ValueAccessor<Boolean, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable Boolean value) {
						// Only true is stored, as "true"; false or null clears the field, so unset
						// and false read the same, since parseBoolean(null) is false.
						target.setCustom(ON_CALL_AIR, Boolean.TRUE.equals(value) ? String.valueOf(true) : null);
					}

					@NotNull
					@Override
					public Boolean getValue(@NotNull Order target) {
						return Boolean.parseBoolean(target.getCustom(ON_CALL_AIR));
					}
				})
				.build();
	}

	/** The endorsement of the order's SurePost or Mail Innovations package; the account's when not set. */
	@NotNull
	public static FieldDescription getUSPSEndorsementServiceFieldDescription() {
		// The editor choices are built from every service registered in
		// USPSEndorsementService.services, in declaration order.
		DBString[] options = DBString.ofAll(CoreUtil.toString(USPSEndorsementService.services.array()));
		return FieldDescription.builder()
				.setDisplayName("USPS Endorsement")
				.setEditorValueClass(String.class)
				.setProperty("effectiveUSPSEndorsementService", DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						// An empty value clears the field, so getValue falls back to the account
						// again.
						target.setCustom(USPS_ENDORSEMENT, value == null || value.isEmpty() ? null : value.toString());
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						// The fallback order is the order's own value, then the shipping account's
						// service, then NO_SERVICE_SELECTED; unlike getGlobalNotificationEmails,
						// this does not try the module's active account.
						String value = target.getCustom(USPS_ENDORSEMENT);
						if (value != null && !value.isEmpty())
							return DBString.of(value);
						Account account = CoreOrderService.getShippingAccount(target);
						return account instanceof UPSAccount
								? DBString.of(((UPSAccount) account).getUSPSEndorsementService().toString())
								: DBString.of(USPSEndorsementService.NO_SERVICE_SELECTED.toString());
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(options, DBString.of(USPSEndorsementService.NO_SERVICE_SELECTED.toString()), true)
				.build();
	}

	/** The kind of goods the CN22 customs form of a Mail Innovations package declares. */
	@NotNull
	public static FieldDescription getCN22FormTypeFieldDescription() {
		// The "" default goes through the setter as an empty value and is stored as null, so
		// choosing it clears the field.
		return customTextField("CN22 Form Type", CN22_FORM_TYPE)
				.setOptions(DBString.ofAll("Gift", "Documents", "Commercial Sample", "Other"), DBString.of(""), true)
				.build();
	}

	/** The description of the goods when the CN22 form type is Other. */
	@NotNull
	public static FieldDescription getCN22FormTypeOtherDescriptionFieldDescription() {
		return customTextField("CN22 Other Description", CN22_OTHER_DESCRIPTION).build();
	}

	@NotNull
	private static FieldDescription.Builder customTextField(@NotNull String displayName, @NotNull final String customName) {
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setEditorValueClass(String.class)
				.setProperty(customName, DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						target.setCustom(customName, value == null || value.isEmpty() ? null : value.toString());
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						return DBString.of(target.getCustom(customName));
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""));
	}

	/**
	 * A form the order's shipment includes or not, kept as "true" or "false"; unset when never
	 * chosen.
	 */
	@NotNull
	private static FieldDescription applyFormField(@NotNull String displayName, @NotNull final String customName) {
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setEditorValueClass(String.class)
				.setProperty(customName, DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						// Only the two labels are stored; any other text, including null and "",
						// clears the field, and getValue then gives an empty DBString. For
						// example, "Apply" is stored as "true" and reads back as "Apply".
						String text = value == null ? "" : value.toString();
						target.setCustom(customName, APPLY.equals(text) ? String.valueOf(true)
								: DONT_APPLY.equals(text) ? String.valueOf(false) : null);
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						String stored = target.getCustom(customName);
						// Any stored value other than "true" (parseBoolean ignores case) reads as
						// Don't Apply.
						return stored == null ? DBString.of() : DBString.of(Boolean.parseBoolean(stored) ? APPLY : DONT_APPLY);
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(new DBString[] { DBString.of(APPLY), DBString.of(DONT_APPLY) }, null, true)
				.build();
	}
}
