package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A property holding a moment (a day and a time of day), stored as seconds since 1970.
 */
public class PredicateEditorDateTimeProperty extends ScriptingProperty {

	/**
	 * Shares Date.class with PredicateEditorDateProperty, so getQuery compares both as whole
	 * seconds.
	 */
	protected PredicateEditorDateTimeProperty(@NotNull String name, @NotNull String description, @NotNull String column) {
		super(name, description, Date.class, column);
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
