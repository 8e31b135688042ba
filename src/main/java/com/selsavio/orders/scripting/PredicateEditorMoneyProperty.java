/*
 * Order amount properties typed DBMoney, compared numerically against the order's columns through
 * getQuery.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding an amount of money; amounts are compared without regard to currency.
 */
public class PredicateEditorMoneyProperty extends ScriptingProperty {

	/**
	 * A text like MONEY('12,50 EUR') yields 12.50: the comma becomes a point and the currency word
	 * is dropped, while a plain 12.5 is used as it is.
	 */
	public static final PredicateEditorMoneyProperty SUBTOTAL = new PredicateEditorMoneyProperty("SUBTOTAL", "Subtotal", "orders.subtotal");
	public static final PredicateEditorMoneyProperty TAX = new PredicateEditorMoneyProperty("TAX", "Tax", "orders.tax");
	public static final PredicateEditorMoneyProperty SHIPPING = new PredicateEditorMoneyProperty("SHIPPING", "Shipping", "orders.shipping");
	public static final PredicateEditorMoneyProperty TOTAL = new PredicateEditorMoneyProperty("TOTAL", "Total", "orders.total");

	/**
	 * An operator that is not a comparison, such as CONTAINS, gives an empty condition.
	 */
	protected PredicateEditorMoneyProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, DBMoney.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
