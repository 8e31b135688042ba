package com.selsavio.cordage.stamps;

import com.selsavio.cordage.orders.OrderBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Stamps.com values of a shipped box, kept in the box's custom fields: the transaction id the
 * web service gave its label, and the SCAN forms the box was put on.
 */
public class StampsOrderBox {

	/**
	 * Keys of the box's custom fields; renaming one leaves stored values unread.
	 */
	public static final String TRANSACTION_ID = "STAMPS_TRANSACTION_ID";
	public static final String SCAN_FORM_ID = "STAMPS_SCAN_FORM_ID";
	public static final String LABEL_URL = "STAMPS_LABEL_URL";

	@NotNull
	private final OrderBox box;

	public StampsOrderBox(@NotNull OrderBox box) {
		this.box = box;
	}

	@Nullable
	public String getTransactionId() {
		// Unlike the getters below, an empty id is returned as it is; voidImpl skips both null and
		// empty.
		return box.getCustom(TRANSACTION_ID);
	}

	public void setTransactionId(@Nullable String transactionId) {
		box.setCustom(TRANSACTION_ID, transactionId);
	}

	/** @return the address of the box's label image, null when no label is bought */
	@Nullable
	public String getLabelUrl() {
		String url = box.getCustom(LABEL_URL);
		// An empty value counts as no label, so makeLabel refuses the box.
		return url == null || url.isEmpty() ? null : url;
	}

	public void setLabelUrl(@Nullable String url) {
		box.setCustom(LABEL_URL, url);
	}

	/** @return the ids of the SCAN forms the box is on, comma separated; null if it is on none */
	@Nullable
	public String getScanFormId() {
		String id = box.getCustom(SCAN_FORM_ID);
		// An empty value counts as on no form.
		return id == null || id.isEmpty() ? null : id;
	}

	public void setScanFormId(@Nullable String scanFormId) {
		box.setCustom(SCAN_FORM_ID, scanFormId);
	}
}
