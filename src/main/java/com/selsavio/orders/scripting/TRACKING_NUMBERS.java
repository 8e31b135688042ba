package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * The tracking numbers of the boxes of an order; an order matches when one of its boxes does.
 */
public class TRACKING_NUMBERS extends ScriptingProperty {

	/**
	 * The only instance. The constructor is private, so instance() always returns this same
	 * object.
	 */
	private static final TRACKING_NUMBERS INSTANCE = new TRACKING_NUMBERS();

	private TRACKING_NUMBERS() {
		super("TRACKING_NUMBERS", "Tracking Number", DBString.class, "any_random_box.trackingnumber");
	}

	@NotNull
	public static TRACKING_NUMBERS instance() {
		return INSTANCE;
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addEditableRowTemplate(this);
	}
}
