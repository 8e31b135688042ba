/*
 * Gathers the fixed choices of a Stamps.com account sign-up, each pairing a description with the
 * code the web service takes. Promo codes form an enum. Usage types, security questions and credit
 * card types are Option subclasses. Each subclass keeps a static values list that its private
 * constructor appends every instance to, so the list holds the declared constants in declaration
 * order.
 */
package com.selsavio.cordage.stamps.ws;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

/**
 * The choices of a Stamps.com account sign-up, each with the code the web service takes.
 */
public class StampsSignUpOptions {

	/**
	 * The kind of account offered: a regular paid account or one of the bundled accounts.
	 */
	public enum StampsPromoCode {
		/**
		 * The empty code means registerAccount sends no PromoCode element for a regular account,
		 * since SoapMessage.element skips empty values.
		 */
		REGULAR_ACCOUNT("", false),
		FREE_BUNDLE_ACCOUNT("FreeBundle", true),
		PREMIUM_BUNDLE_ACCOUNT("PremiumBundle", true);

		@NotNull
		private final String code;
		private final boolean bundleAccount;

		StampsPromoCode(@NotNull String code, boolean bundleAccount) {
			this.code = code;
			this.bundleAccount = bundleAccount;
		}

		/** @return the promo code sent with the registration, empty for a regular account */
		@NotNull
		public String getCode() {
			return code;
		}

		public boolean isBundleAccount() {
			return bundleAccount;
		}
	}

	/**
	 * How the account will be used.
	 */
	public static class StampsAccountType extends Option {
		private static final long serialVersionUID = 1L;

		/**
		 * Must stay above the constants: static fields are initialized in text order, and if the
		 * constants came first, their constructors would add to a list that is still null.
		 */
		@NotNull
		public static final OptionList<StampsAccountType> values = new OptionList<StampsAccountType>();

		public static final StampsAccountType HOME_OFFICE = new StampsAccountType("Home office", "HomeOffice");
		public static final StampsAccountType HOME_BASED_BUSINESS = new StampsAccountType("Home-based business", "HomeBasedBusiness");
		public static final StampsAccountType OFFICE_BASED_BUSINESS = new StampsAccountType("Office-based business", "OfficeBasedBusiness");
		public static final StampsAccountType INDIVIDUAL = new StampsAccountType("Individual", "Individual");

		private StampsAccountType(@NotNull String description, @NotNull String code) {
			super(description, code);
			// Each constant adds itself as it is built, so values lists the four constants in
			// declaration order.
			values.add(this);
		}
	}

	/**
	 * The security questions an account can be recovered with; the first entry stands for none
	 * chosen.
	 */
	public static class StampsSecurityQuestion extends Option {
		private static final long serialVersionUID = 1L;

		/**
		 * As with the account types, this list must be initialized before the constants below,
		 * which add themselves to it.
		 */
		@NotNull
		public static final OptionList<StampsSecurityQuestion> values = new OptionList<StampsSecurityQuestion>();

		/**
		 * Being declared first makes this the first entry of values. Its code is the empty string
		 * rather than a question code.
		 */
		public static final StampsSecurityQuestion NONE = new StampsSecurityQuestion("<choose one>", "");
		public static final StampsSecurityQuestion MOTHERS_MAIDEN_NAME = new StampsSecurityQuestion("Mother's maiden name", "MothersMaidenName");
		public static final StampsSecurityQuestion PETS_NAME = new StampsSecurityQuestion("Pet's name", "PetsName");
		public static final StampsSecurityQuestion BIRTH_CITY = new StampsSecurityQuestion("City of birth", "BirthCity");
		public static final StampsSecurityQuestion HIGH_SCHOOL_MASCOT = new StampsSecurityQuestion("High school mascot", "HighSchoolMascot");
		public static final StampsSecurityQuestion FATHERS_BIRTHPLACE = new StampsSecurityQuestion("Father's birthplace", "FathersBirthplace");
		public static final StampsSecurityQuestion STREET_NAME = new StampsSecurityQuestion("Street you grew up on", "StreetName");
		public static final StampsSecurityQuestion FIRST_SCHOOLS_NAME = new StampsSecurityQuestion("First school's name", "FirstSchoolsName");
		public static final StampsSecurityQuestion FIRST_CARS_MAKE_MODEL = new StampsSecurityQuestion("First car's make and model", "FirstCarsMakeModel");

		private StampsSecurityQuestion(@NotNull String description, @NotNull String code) {
			super(description, code);
			values.add(this);
		}
	}

	/**
	 * The credit cards an account can be paid with.
	 */
	public static class StampsCreditCardType extends Option {
		private static final long serialVersionUID = 1L;

		/**
		 * Declared before the card constants for the same initialization-order reason as the other
		 * lists.
		 */
		@NotNull
		public static final OptionList<StampsCreditCardType> values = new OptionList<StampsCreditCardType>();

		/**
		 * Codes are the descriptions without spaces, such as "American Express" becoming
		 * "AmericanExpress"; the web service takes the code, not the description.
		 */
		public static final StampsCreditCardType VISA = new StampsCreditCardType("Visa", "Visa");
		public static final StampsCreditCardType MASTER_CARD = new StampsCreditCardType("MasterCard", "MasterCard");
		public static final StampsCreditCardType AMERICAN_EXPRESS = new StampsCreditCardType("American Express", "AmericanExpress");
		public static final StampsCreditCardType DISCOVER = new StampsCreditCardType("Discover", "Discover");

		private StampsCreditCardType(@NotNull String description, @NotNull String code) {
			super(description, code);
			values.add(this);
		}
	}
}
