/*
 * Change-action editor fixed to the CHANGE_ORDERS action, titled "Change the Orders", whose
 * isOrderChangeType always returns true.
 */
package com.selsavio.plugins.scripting.automation.ui;

import com.selsavio.cordage.plugins.scripting.model.AutomationAction;

import org.jetbrains.annotations.NotNull;

public class OrderChangeActionEditorComposite extends ChangeActionEditorComposite {

	public OrderChangeActionEditorComposite(@NotNull AutomationRuleStepsComposite ruleStepsComposite, int style) {
		super(ruleStepsComposite, style, AutomationAction.CHANGE_ORDERS);
	}

	@Override
	@NotNull
	protected String getTitle() {
		return "Change the Orders";
	}
	
	public boolean isOrderChangeType() {
		return true;
	}

}
