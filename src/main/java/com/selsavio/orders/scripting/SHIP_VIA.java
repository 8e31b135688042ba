package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The carrier service an order ships with, picked from the installed ship systems.
 */
public class SHIP_VIA extends ScriptingProperty {

	private static final SHIP_VIA INSTANCE = new SHIP_VIA();

	private SHIP_VIA() {
		super("SHIP_VIA", "Ship Via", List.class, "orders.shipvia");
	}

	@NotNull
	public static SHIP_VIA instance() {
		return INSTANCE;
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		// Unlike SHIP_TYPE, which also uses List.class, this asks for the ordinary row.
		builder.addRowTemplate(this);
	}
}
