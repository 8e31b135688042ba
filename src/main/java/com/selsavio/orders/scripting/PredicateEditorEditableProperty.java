/*
 * Text-valued order properties, each constant tying a predicate name and title to a column of
 * orders or of the ship_to_address alias. Being typed DBString, each one falls to the text branch
 * of ScriptingProperty.getQuery, which handles equality, inequality, CONTAINS, BEGINSWITH,
 * ENDSWITH, LIKE and IN, and gives an empty condition for any other operator.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property holding free text.
 */
public class PredicateEditorEditableProperty extends ScriptingProperty {

	/**
	 * Compared as text; ORDER_NUMBER reads orders.id as a number when it holds only digits.
	 */
	public static final PredicateEditorEditableProperty PRIMARY_ID = new PredicateEditorEditableProperty("PRIMARY_ID", "Primary ID", "orders.id");
	public static final PredicateEditorEditableProperty SOURCE = new PredicateEditorEditableProperty("SOURCE", "Source", "orders.source");
	/**
	 * With != the condition is (orders.message IS NULL OR orders.message <> 'value'), so orders
	 * without a message also match.
	 */
	public static final PredicateEditorEditableProperty MESSAGE = new PredicateEditorEditableProperty("MESSAGE", "Message", "orders.message");
	public static final PredicateEditorEditableProperty SHIP_TO_COMPANY = new PredicateEditorEditableProperty("SHIP_TO_COMPANY", "Ship To Company", "ship_to_address.company");
	public static final PredicateEditorEditableProperty SHIP_TO_FIRST_NAME = new PredicateEditorEditableProperty("SHIP_TO_FIRST_NAME", "Ship To First Name", "ship_to_address.nameFirst");
	public static final PredicateEditorEditableProperty SHIP_TO_LAST_NAME = new PredicateEditorEditableProperty("SHIP_TO_LAST_NAME", "Ship To Last Name", "ship_to_address.nameLast");
	public static final PredicateEditorEditableProperty SHIP_TO_ADDRESS = new PredicateEditorEditableProperty("SHIP_TO_ADDRESS", "Ship To Address", "ship_to_address.address1");
	/**
	 * CONTAINS with port gives ship_to_address.city LIKE '%port%'; LIKE maps * to % and ? to _, so
	 * Port* becomes LIKE 'Port%'.
	 */
	public static final PredicateEditorEditableProperty SHIP_TO_CITY = new PredicateEditorEditableProperty("SHIP_TO_CITY", "Ship To City", "ship_to_address.city");
	public static final PredicateEditorEditableProperty SHIP_TO_STATE = new PredicateEditorEditableProperty("SHIP_TO_STATE", "Ship To State", "ship_to_address.state");
	public static final PredicateEditorEditableProperty SHIP_TO_ZIP = new PredicateEditorEditableProperty("SHIP_TO_ZIP", "Ship To Zip", "ship_to_address.zip");
	public static final PredicateEditorEditableProperty SHIP_TO_EMAIL = new PredicateEditorEditableProperty("SHIP_TO_EMAIL", "Ship To E-mail", "ship_to_address.email");
	public static final PredicateEditorEditableProperty SHIP_TO_PHONE = new PredicateEditorEditableProperty("SHIP_TO_PHONE", "Ship To Phone", "ship_to_address.phone");

	/**
	 * A null column makes getQuery return an empty condition; every constant here passes one.
	 */
	protected PredicateEditorEditableProperty(@NotNull String name, @NotNull String description, @Nullable String column) {
		super(name, description, DBString.class, column);
	}

	/**
	 * ScriptingProperty would give a DBString property an editable row; this picks the builder's
	 * plain row instead.
	 */
	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
