/*
 * Editor panel for item changes: it passes CHANGE_ITEMS as its action to the superclass, gives the
 * title shown for the step, and answers true from isItemChangeType.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.AutomationAction;

import org.jetbrains.annotations.NotNull;

public class ItemChangeActionEditorComposite extends ChangeActionEditorComposite {

	public ItemChangeActionEditorComposite(@NotNull AutomationRuleStepsComposite parent, int style) {
		super(parent, style, AutomationAction.CHANGE_ITEMS);
	}

	@Override
	@NotNull
	protected String getTitle() {
		return "Change the Items";
	}

	public boolean isItemChangeType() {
		return true;
	}

}
