/*
 * Box dimension properties typed DBLength, so getQuery compares them numerically with =, <>, <,
 * <=, > or >= and gives an empty condition for any other operator.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBLength;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a length; the column holds tenths of a millimeter.
 */
public class PredicateEditorLengthProperty extends ScriptingProperty {

	/**
	 * A plain number is compared as stored, so 150 means 15 mm; an amount with a unit is converted
	 * to millimeters and multiplied by ten.
	 */
	public static final PredicateEditorLengthProperty BOX_LENGTH = new PredicateEditorLengthProperty("BOX_LENGTH", "Box Length", "any_random_box.length");
	public static final PredicateEditorLengthProperty BOX_WIDTH = new PredicateEditorLengthProperty("BOX_WIDTH", "Box Width", "any_random_box.width");
	public static final PredicateEditorLengthProperty BOX_HEIGHT = new PredicateEditorLengthProperty("BOX_HEIGHT", "Box Height", "any_random_box.height");

	protected PredicateEditorLengthProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, DBLength.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
