package com.selsavio.orders.scripting;

import org.jetbrains.annotations.NotNull;

/**
 * The date and time the order was imported.
 */
public class IMPORT_TIME extends PredicateEditorDateTimeProperty {

	/**
	 * The only instance; allProperties and findByName hand out this same object.
	 */
	private static final IMPORT_TIME INSTANCE = new IMPORT_TIME();

	private IMPORT_TIME() {
		super("IMPORT_TIME", "Import Date", "orders.importtime");
	}

	@NotNull
	public static IMPORT_TIME instance() {
		return INSTANCE;
	}
}
