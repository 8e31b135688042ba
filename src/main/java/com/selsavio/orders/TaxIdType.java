/*
 * Lists the kinds of tax id a shipper can give for customs, each with a display text and a code.
 * Each constant adds itself to values from its constructor, so values holds all five in
 * declaration order. The constructor is private, so no other kinds can be made.
 */
package com.selsavio.orders;

import com.selsavio.cordage.util.Option;
import com.selsavio.cordage.util.OptionList;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of tax identification number a shipper can give for customs; the code is the one the
 * carrier takes.
 */
public class TaxIdType extends Option {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept above the constants because their constructors add to it; declared after them, it would
	 * still be null when they run.
	 */
	@NotNull
	public static final OptionList<TaxIdType> values = new OptionList<TaxIdType>();

	/**
	 * The order of these declarations is the order they appear in values.
	 */
	public static final TaxIdType BUSINESS_NATIONAL = new TaxIdType("Business (national)", "BUSINESS_NATIONAL");
	public static final TaxIdType BUSINESS_STATE = new TaxIdType("Business (state)", "BUSINESS_STATE");
	public static final TaxIdType BUSINESS_UNION = new TaxIdType("Business (union)", "BUSINESS_UNION");
	public static final TaxIdType PERSONAL_NATIONAL = new TaxIdType("Personal (national)", "PERSONAL_NATIONAL");
	public static final TaxIdType PERSONAL_STATE = new TaxIdType("Personal (state)", "PERSONAL_STATE");

	private TaxIdType(@NotNull String description, @NotNull String code) {
		super(description, code);
		values.add(this);
	}
}
