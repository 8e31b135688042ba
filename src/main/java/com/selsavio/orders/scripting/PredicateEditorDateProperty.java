/*
 * Defines predicate editor properties holding a day, typed as Date in the ScriptingProperty base.
 * Each is added to the builder as one row template.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a day, stored as seconds since 1970.
 */
public class PredicateEditorDateProperty extends ScriptingProperty {

	/**
	 * Compares the same orders.futureshiptime column that the Future Ship Date order field is
	 * searched in.
	 */
	public static final PredicateEditorDateProperty FUTURE_SHIP_DATE = new PredicateEditorDateProperty("FUTURE_SHIP_DATE", "Future Ship Date", "orders.futureshiptime");

	protected PredicateEditorDateProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, Date.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
