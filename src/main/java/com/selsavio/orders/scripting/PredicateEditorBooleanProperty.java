/*
 * Defines the predicate editor properties that are true or false, each with a name, a display text
 * and the SQL column or expression compared. All are typed as DBBoolean in the ScriptingProperty
 * base and added to the builder as a single row template. Columns use the orders and
 * ship_to_address aliases.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * A property that is true or false; the column holds 0 for false.
 */
public class PredicateEditorBooleanProperty extends ScriptingProperty {

	/**
	 * Reads the residential flag of the ship to address, under its table alias.
	 */
	public static final PredicateEditorBooleanProperty SHIP_TO_RESIDENTIAL = new PredicateEditorBooleanProperty("SHIP_TO_RESIDENTIAL", "Ship To Residential", "ship_to_address.residential");
	public static final PredicateEditorBooleanProperty ON_HOLD = new PredicateEditorBooleanProperty("ON_HOLD", "On Hold", "orders.hold");
	/**
	 * Not a plain column: the expression keeps the lowest bit of orders.truestatus, so it is 1
	 * when that bit is set and 0 otherwise.
	 */
	public static final PredicateEditorBooleanProperty SHIPPED = new PredicateEditorBooleanProperty("shipped", "Shipped", "(orders.truestatus & 1)");
	public static final PredicateEditorBooleanProperty ARCHIVED = new PredicateEditorBooleanProperty("ARCHIVED", "Archived", "orders.archived");

	protected PredicateEditorBooleanProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, DBBoolean.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
