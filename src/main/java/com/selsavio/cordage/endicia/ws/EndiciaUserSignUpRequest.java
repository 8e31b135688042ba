/*
 * Collects what an Endicia account sign-up needs and writes it as request XML. Callers build a
 * SecuritySettings and a PaymentSettings, add any contract ids to the payment settings, then wrap
 * both with the contact address. write then appends elements to the given root through an
 * XmlWriter in a fixed order: contact fields, the physical and mailing address, security fields, a
 * Payment element, an optional BillingType, and one ContractID per contract.
 */
package com.selsavio.cordage.endicia.ws;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;
import com.selsavio.orders.OrderAddress;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A sign-up for a new Endicia account: the contact address, the security settings and the way the
 * account pays for its postage.
 */
public class EndiciaUserSignUpRequest {

	/**
	 * write sends the checking-account fields only for CHECKING_ACCOUNT and the card fields for
	 * any other value, so the fields of the unused kind are required but not sent.
	 */
	public enum PaymentType {
		CREDIT_CARD,
		CHECKING_ACCOUNT
	}

	/**
	 * How the account's plan is billed; TP is billed to the partner that signs the user up.
	 */
	public enum BillingType {
		TP
	}

	/**
	 * The credit cards the label server takes; the code is what is sent, the description what is
	 * shown.
	 */
	public static class CreditCardType extends Option {
		private static final long serialVersionUID = 1L;

		/**
		 * Must be declared before the constants: static initializers run in text order and each
		 * constructor call adds to this list, so it ends up holding the four cards in declaration
		 * order.
		 */
		@NotNull
		public static OptionList<CreditCardType> values = new OptionList<CreditCardType>();

		public static final CreditCardType VISA = new CreditCardType("Visa", "Visa");
		public static final CreditCardType MASTER_CARD = new CreditCardType("MasterCard", "MasterCard");
		public static final CreditCardType AMERICAN_EXPRESS = new CreditCardType("American Express", "AmericanExpress");
		public static final CreditCardType DISCOVER = new CreditCardType("Discover", "Discover");

		/**
		 * Private, so the four constants are the only instances and the only entries of values.
		 */
		private CreditCardType(String description, String code) {
			super(description, code);
			values.add(this);
		}
	}

	/**
	 * The pass phrase of the new account, the password of its web account and the question that
	 * lets the user reset them.
	 */
	public static class SecuritySettings {
		@NotNull
		public final String passPhrase;
		@NotNull
		public final String webPassword;
		@NotNull
		public final String challengeQuestion;
		@NotNull
		public final String challengeAnswer;

		public SecuritySettings(@NotNull String passPhrase, @NotNull String webPassword, @NotNull String challengeQuestion,
				@NotNull String challengeAnswer) {
			this.passPhrase = passPhrase;
			this.webPassword = webPassword;
			this.challengeQuestion = challengeQuestion;
			this.challengeAnswer = challengeAnswer;
		}
	}

	/**
	 * How the account pays: by credit card (with the card's billing address) or from a checking
	 * account.
	 */
	public static class PaymentSettings {
		@NotNull
		public final String cardNumber;
		/**
		 * When null, write sends an empty CreditCardType element.
		 */
		@Nullable
		public final CreditCardType cardType;
		@NotNull
		public final String cardExpirationMonth;
		@NotNull
		public final String cardExpirationYear;
		@NotNull
		public final OrderAddress cardBillingAddress;
		@NotNull
		public final PaymentType paymentType;
		@NotNull
		public final String checkingAccountNumber;
		@NotNull
		public final String checkingAccountRoutingNumber;
		/**
		 * When null no BillingType element is written; otherwise the enum's name is sent, for
		 * example "TP".
		 */
		@Nullable
		public final BillingType billingType;
		/**
		 * The only mutable state of the settings; it is filled through setContractId after
		 * construction.
		 */
		@NotNull
		private final List<String> contractIds = new ArrayList<String>();

		public PaymentSettings(@NotNull String cardNumber, @Nullable CreditCardType cardType, @NotNull String cardExpirationMonth,
				@NotNull String cardExpirationYear, @NotNull OrderAddress cardBillingAddress, @NotNull PaymentType paymentType,
				@NotNull String checkingAccountNumber, @NotNull String checkingAccountRoutingNumber,
				@Nullable BillingType billingType) {
			this.cardNumber = cardNumber;
			this.cardType = cardType;
			this.cardExpirationMonth = cardExpirationMonth;
			this.cardExpirationYear = cardExpirationYear;
			this.cardBillingAddress = cardBillingAddress;
			this.paymentType = paymentType;
			this.checkingAccountNumber = checkingAccountNumber;
			this.checkingAccountRoutingNumber = checkingAccountRoutingNumber;
			this.billingType = billingType;
		}

		/**
		 * Adds the contract the account is signed up under.
		 */
		public void setContractId(@NotNull String contractId) {
			// Appends rather than replaces: calling it with "A" and then "B" gives two ContractID
			// elements, and a repeated id is written twice.
			contractIds.add(contractId);
		}

		@NotNull
		public String[] getContractIds() {
			// Returns a new array, so changing it leaves the list alone; it is empty when no
			// contract was added.
			return contractIds.toArray(new String[contractIds.size()]);
		}
	}

	@NotNull
	private final OrderAddress contactAddress;
	@NotNull
	private final SecuritySettings securitySettings;
	@NotNull
	private final PaymentSettings paymentSettings;

	public EndiciaUserSignUpRequest(@NotNull OrderAddress contactAddress, @NotNull SecuritySettings securitySettings,
			@NotNull PaymentSettings paymentSettings) {
		this.contactAddress = contactAddress;
		this.securitySettings = securitySettings;
		this.paymentSettings = paymentSettings;
	}

	/**
	 * Writes the request into the document's root element.
	 */
	void write(@NotNull Document document, @NotNull Element root) {
		// The writer creates its elements from the same document that owns root, which appendChild
		// requires.
		XmlWriter xml = new XmlWriter(document);
		xml.add(root, "FirstName", contactAddress.getNameFirst().toString(""));
		xml.add(root, "LastName", contactAddress.getNameLast().toString(""));
		xml.add(root, "CompanyName", contactAddress.getCompany().toString(""));
		xml.add(root, "EmailAddress", contactAddress.getEmail().toString(""));
		xml.add(root, "PhoneNumber", contactAddress.getPhone().toString(""));
		// The one contact address fills both sets, giving PhysicalAddress1 through PhysicalZipCode
		// and MailingAddress1 through MailingZipCode with the same values.
		xml.addAddress(root, "Physical", contactAddress);
		xml.addAddress(root, "Mailing", contactAddress);

		xml.add(root, "PassPhrase", securitySettings.passPhrase);
		xml.add(root, "WebPassword", securitySettings.webPassword);
		xml.add(root, "ChallengeQuestion", securitySettings.challengeQuestion);
		xml.add(root, "ChallengeAnswer", securitySettings.challengeAnswer);

		// Null text leaves Payment as a bare container for the elements added below.
		Element payment = xml.add(root, "Payment", null);
		if (paymentSettings.paymentType == PaymentType.CHECKING_ACCOUNT) {
			xml.add(payment, "PaymentType", "CheckingAccount");
			xml.add(payment, "CheckingAccountNumber", paymentSettings.checkingAccountNumber);
			xml.add(payment, "CheckingAccountRoutingNumber", paymentSettings.checkingAccountRoutingNumber);
		} else {
			xml.add(payment, "PaymentType", "CreditCard");
			xml.add(payment, "CreditCardNumber", paymentSettings.cardNumber);
			// Sends the card's code rather than its description, for example "AmericanExpress" for
			// AMERICAN_EXPRESS.
			xml.add(payment, "CreditCardType", paymentSettings.cardType != null ? paymentSettings.cardType.getCode() : "");
			xml.add(payment, "CreditCardExpMonth", paymentSettings.cardExpirationMonth);
			xml.add(payment, "CreditCardExpYear", paymentSettings.cardExpirationYear);
			// These CreditCardAddress1 through CreditCardZipCode elements sit inside Payment, not
			// under root.
			xml.addAddress(payment, "CreditCard", paymentSettings.cardBillingAddress);
		}
		// BillingType and the ContractID elements are added to root after Payment, not inside it.
		if (paymentSettings.billingType != null) {
			xml.add(root, "BillingType", paymentSettings.billingType.name());
		}
		for (String contractId : paymentSettings.getContractIds()) {
			xml.add(root, "ContractID", contractId);
		}
	}
}
