package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The ship type (service level) of an order, picked from those of the installed ship systems.
 */
public class SHIP_TYPE extends ScriptingProperty {

	private static final SHIP_TYPE INSTANCE = new SHIP_TYPE();

	private SHIP_TYPE() {
		// List.class marks a value picked from a fixed list. getQuery compares it as text.
		super("SHIP_TYPE", "Ship Type", List.class, "orders.shiptype");
	}

	@NotNull
	public static SHIP_TYPE instance() {
		return INSTANCE;
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		// A read-only row, as the base method would also choose for List.class.
		builder.addReadOnlyRowTemplate(this);
	}
}
