package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a whole number.
 */
public class PredicateEditorIntegerProperty extends ScriptingProperty {

	/**
	 * The order number, else the primary id when that is a number.
	 */
	public static final PredicateEditorIntegerProperty ORDER_NUMBER = new PredicateEditorIntegerProperty("ORDER_NUMBER", "Order Number",
			"COALESCE(orders.numid, IF(orders.id REGEXP '^[0-9]{1,18}$', CAST(orders.id AS UNSIGNED), NULL))");

	/**
	 * The 18-digit cap in ORDER_NUMBER keeps the cast in range, since 999,999,999,999,999,999 is
	 * below 2^63.
	 */
	protected PredicateEditorIntegerProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		// Long.class sends the property through the numeric branch of getQuery.
		super(name, description, Long.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
