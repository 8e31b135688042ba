/*
 * A fixed set of customs content types, each pairing a description shown to the user with a code.
 */
package com.selsavio.orders;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

/**
 * What an international shipment contains, as declared on its customs form.
 */
public class ContentType extends Option {
	private static final long serialVersionUID = 1L;

	/**
	 * This must be declared above the constants, because static fields initialize in textual order
	 * and each constant adds itself here; declared later, it would still be null at that point.
	 */
	@NotNull
	public static final OptionList<ContentType> all = new OptionList<ContentType>();

	/**
	 * The order of these declarations is the order of the entries in all.
	 */
	public static final ContentType MERCHANDISE = new ContentType("Merchandise", "MERCHANDISE");
	public static final ContentType GIFT = new ContentType("Gift", "GIFT");
	public static final ContentType DOCUMENTS = new ContentType("Documents", "DOCUMENTS");
	public static final ContentType RETURNED_GOODS = new ContentType("Returned Goods", "RETURNED_GOODS");
	public static final ContentType SAMPLE = new ContentType("Sample", "SAMPLE");
	public static final ContentType OTHER = new ContentType("Other", "OTHER");

	private ContentType(@NotNull String description, @NotNull String code) {
		super(description, code);
		all.add(this);
	}
}
