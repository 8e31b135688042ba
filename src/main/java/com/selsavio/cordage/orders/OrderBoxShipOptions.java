/*
 * Holds the shipping options of one box as fields tracked for persistence: each public setter
 * passes the old and new value to willSet before storing it. META pairs each box_options column
 * with a property. The cod_co and confirmation_type columns match the private code accessors,
 * which turn the stored integer into an enum and back, so the public API only sees
 * CodAcceptablePayment and DeliveryConfirmationType. The two DBBoolean flags are normalized so
 * they never hold an unset value.
 */
package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * Shipping options of a box (collect on delivery, confirmation, description), one row of the
 * box_options table.
 */
public class OrderBoxShipOptions extends DatabaseModelEntry<OrderBoxShipOptions> {
	/**
	 * trueid and boxnumber must stay at index 1 and 2, the peer relies on it.
	 */
	public static final DatabaseModelEntryMeta<OrderBoxShipOptions> META = new DatabaseModelEntryMeta<OrderBoxShipOptions>("box_options",
			new String[] { "internalid", "trueid", "boxnumber", "cod", "cod_co", "cod_add_sh", "cod_amount",
					"shipper_release", "confirmation_type", "general_description" },
			new String[] { "-Pk", "-trueid", "-boxNumber", "cod", "-codAcceptablePaymentCode", "codAddShippingCost",
					"codAmount", "shipperRelease", "-confirmationTypeCode", "generalDescription" },
			OrderBoxShipOptions.class);

	/**
	 * Payments accepted for a collect on delivery; the code is what box_options.cod_co stores.
	 */
	public enum CodAcceptablePayment {
		CASH(0),
		CASHIERS_CHECK_MONEY_ORDER(1),
		PERSONAL_CHECK_CASHIERS_CHECK_MONEY_ORDER(2);

		private final int code;

		CodAcceptablePayment(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@NotNull
		static CodAcceptablePayment fromCode(int code) {
			// Linear search over the three constants. Any code without a match, such as 7 or a
			// negative number, yields CASH, so an unknown stored value reads back as CASH and
			// getCodAcceptablePaymentCode then reports 0.
			for (CodAcceptablePayment p : values()) {
				if (p.code == code) {
					return p;
				}
			}
			return CASH;
		}
	}

	@NotNull
	private DBLong trueid = DBLong.of();
	@NotNull
	private DBInt boxNumber = DBInt.of();
	/**
	 * A plain boolean, unlike the DBBoolean flags below, so it has no unset state and defaults to
	 * false.
	 */
	private boolean cod = false;
	@NotNull
	private CodAcceptablePayment codAcceptablePayment = CodAcceptablePayment.CASH;
	/**
	 * Starts as false rather than unset, and its setter keeps it that way.
	 */
	@NotNull
	private DBBoolean codAddShippingCost = DBBoolean.of(false);
	@NotNull
	private DBMoney codAmount = DBMoney.of();
	@NotNull
	private DBBoolean shipperRelease = DBBoolean.of(false);
	@NotNull
	private DeliveryConfirmationType confirmationType = DeliveryConfirmationType.NOT_SET;
	@NotNull
	private DBString generalDescription = DBString.of();

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderBoxShipOptions> getMeta() {
		return META;
	}

	@NotNull
	public DBLong getTrueid() {
		return trueid;
	}

	public void setTrueid(@NotNull DBLong trueid) {
		willSet("trueid", this.trueid, trueid);
		this.trueid = trueid;
	}

	@NotNull
	public DBInt getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(@NotNull DBInt boxNumber) {
		willSet("boxNumber", this.boxNumber, boxNumber);
		this.boxNumber = boxNumber;
	}

	public boolean isCod() {
		return cod;
	}

	public void setCod(boolean cod) {
		willSet("cod", this.cod, cod);
		this.cod = cod;
	}

	@NotNull
	public CodAcceptablePayment getCodAcceptablePayment() {
		return codAcceptablePayment;
	}

	public void setCodAcceptablePayment(@NotNull CodAcceptablePayment codAcceptablePayment) {
		willSet("codAcceptablePayment", this.codAcceptablePayment, codAcceptablePayment);
		this.codAcceptablePayment = codAcceptablePayment;
	}

	@NotNull
	private DBInt getCodAcceptablePaymentCode() {
		// Converts the enum to its column code, e.g. CASHIERS_CHECK_MONEY_ORDER gives 1.
		return DBInt.of(codAcceptablePayment.getCode());
	}

	private void setCodAcceptablePaymentCode(@NotNull DBInt code) {
		// An unset code reads as 0 and so becomes CASH. Going through the public setter means
		// willSet sees the change like any other property.
		setCodAcceptablePayment(CodAcceptablePayment.fromCode(code.intValue(0)));
	}

	@NotNull
	public DBBoolean getCodAddShippingCost() {
		return codAddShippingCost;
	}

	public void setCodAddShippingCost(@NotNull DBBoolean codAddShippingCost) {
		// An unset argument is replaced by false before willSet runs, so both the change report
		// and the field get the normalized value; e.g. DBBoolean.of() stores DBBoolean.of(false).
		DBBoolean value = codAddShippingCost.isSet() ? codAddShippingCost : DBBoolean.of(false);
		willSet("codAddShippingCost", this.codAddShippingCost, value);
		this.codAddShippingCost = value;
	}

	@NotNull
	public DBMoney getCodAmount() {
		return codAmount;
	}

	public void setCodAmount(@NotNull DBMoney codAmount) {
		willSet("codAmount", this.codAmount, codAmount);
		this.codAmount = codAmount;
	}

	@NotNull
	public DBBoolean getShipperRelease() {
		return shipperRelease;
	}

	public void setShipperRelease(@NotNull DBBoolean shipperRelease) {
		// Same normalization as setCodAddShippingCost: unset becomes false.
		DBBoolean value = shipperRelease.isSet() ? shipperRelease : DBBoolean.of(false);
		willSet("shipperRelease", this.shipperRelease, value);
		this.shipperRelease = value;
	}

	@NotNull
	public DeliveryConfirmationType getConfirmationType() {
		return confirmationType;
	}

	public void setConfirmationType(@NotNull DeliveryConfirmationType confirmationType) {
		willSet("confirmationType", this.confirmationType, confirmationType);
		this.confirmationType = confirmationType;
	}

	@NotNull
	private DBInt getConfirmationTypeCode() {
		return DBInt.of(confirmationType.getCode());
	}

	private void setConfirmationTypeCode(@NotNull DBInt code) {
		// An unset code is passed on as 0, and what that maps to is decided by
		// DeliveryConfirmationType.fromCode.
		setConfirmationType(DeliveryConfirmationType.fromCode(code.intValue(0)));
	}

	@NotNull
	public DBString getGeneralDescription() {
		return generalDescription;
	}

	public void setGeneralDescription(@NotNull DBString generalDescription) {
		willSet("generalDescription", this.generalDescription, generalDescription);
		this.generalDescription = generalDescription;
	}
}
