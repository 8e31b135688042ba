package com.selsavio.cordage.endicia;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Endicia values of a box, kept in the box's custom fields: the options set in the inspector
 * and the SCAN form the box was put on.
 */
public class EndiciaOrderBox {

	/**
	 * Keys of the box's custom fields; stored values are found by them, so they must not change.
	 */
	public static final String SIGNATURE_WAIVER = "_ENDICIA_SIGNATURE_WAIVER";
	public static final String ELECTRONIC_RETURN_RECEIPT = "_ENDICIA_ELECTRONIC_RTN_RECEIPT";
	public static final String USPS_MAILER_ID = "_ENDICIA_USPS_MAILER_ID";
	public static final String NO_WEEKEND_DELIVERY = "_ENDICIA_NO_WEEKEND_DELIVERY";
	public static final String SCAN_FORM_ID = "ENDICIA_SCAN_FORM_ID";

	@NotNull
	private final OrderBox box;

	/**
	 * Holds no state of its own; every value lives in the box's custom fields.
	 */
	public EndiciaOrderBox(@NotNull OrderBox box) {
		this.box = box;
	}

	public boolean isSignatureWaiver() {
		// Unset, or any value DBBoolean doesn't read as true, gives false.
		return DBBoolean.of(box.getCustom(SIGNATURE_WAIVER)).isTrue();
	}

	public boolean isElectronicReturnReceipt() {
		return DBBoolean.of(box.getCustom(ELECTRONIC_RETURN_RECEIPT)).isTrue();
	}

	@Nullable
	public String getUspsMailerId() {
		String id = box.getCustom(USPS_MAILER_ID);
		// An empty id counts as none.
		return id == null || id.isEmpty() ? null : id;
	}

	public boolean isNoWeekendDelivery() {
		return DBBoolean.of(box.getCustom(NO_WEEKEND_DELIVERY)).isTrue();
	}

	/**
	 * The id of the SCAN form the box is on; null if it is on none.
	 */
	@Nullable
	public String getScanFormId() {
		String id = box.getCustom(SCAN_FORM_ID);
		return id == null || id.isEmpty() ? null : id;
	}

	public void setScanFormId(@Nullable String scanFormId) {
		// Stored as given; an empty id still reads as no form through getScanFormId.
		box.setCustom(SCAN_FORM_ID, scanFormId);
	}
}
