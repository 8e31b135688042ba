/*
 * Filter step over items: it fills the FilterActionEditorController hooks with the item property
 * list, a fixed title and the node type "filter-items". It also supplies a default predicate on
 * PART_NUMBER, which the base class shows when no stored predicate is given.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.item.ScriptingItemProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemFilterEditorController extends FilterActionEditorController {

	public ItemFilterEditorController(@NotNull AutomationRuleStepsComposite parent, @Nullable String predicate) {
		super(parent, predicate);
	}

	@Override
	@NotNull
	protected String getDefaultPredicate() {
		return "PART_NUMBER == ''";
	}

	@Override
	@NotNull
	protected String getNodeType() {
		return "filter-items";
	}

	@Override
	@NotNull
	protected String getTitle() {
		return "Filter to only Items which Match";
	}

	@Override
	@NotNull
	protected List<ScriptingProperty> getProperties() {
		return ScriptingItemProperty.allProperties();
	}

}
