/*
 * Controller for the item change step: createView builds a bordered
 * ItemChangeActionEditorComposite, and getView returns the inherited view field cast back to that
 * type.
 */
package com.selsavio.plugins.scripting.automation.ui;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class ItemChangeActionEditorController extends ActionEditorController {

	public ItemChangeActionEditorController(@NotNull AutomationRuleStepsComposite parent) {
		super(parent);
	}

	@Override
	protected ItemChangeActionEditorComposite createView(@NotNull AutomationRuleStepsComposite parent) {
		return new ItemChangeActionEditorComposite(parent, SWT.BORDER);
	}

	@NotNull
	public ItemChangeActionEditorComposite getView() {
		return (ItemChangeActionEditorComposite) view;
	}

}
