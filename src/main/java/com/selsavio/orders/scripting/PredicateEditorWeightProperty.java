/*
 * Box weight property typed DBWeight, compared numerically in grams.
 */
package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a weight; the column holds grams.
 */
public class PredicateEditorWeightProperty extends ScriptingProperty {

	/**
	 * WEIGHT('2.5 lbs') is converted to grams before comparing, a plain 500 means 500 g, and a
	 * unit DBWeight does not recognise gives an empty condition.
	 */
	public static final PredicateEditorWeightProperty BOX_WEIGHT = new PredicateEditorWeightProperty("BOX_WEIGHT", "Box Weight", "any_random_box.weight");

	protected PredicateEditorWeightProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, DBWeight.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
